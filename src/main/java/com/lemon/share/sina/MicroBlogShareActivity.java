/*
 * Performs a Weibo share on its own screen. onCreate reads the extras, installs the Weibo SDK with
 * an AuthInfo built from the app id, callback URL and scope list, and then starts an image+text
 * share for type 1 or a video+text share for type 2, closing at once for any other type. A share
 * result intent delivered to onNewIntent is handed to the share handler, which calls this class's
 * WbShareCallback methods. Each of those reports to ShareResultNotifier and finishes, so each
 * launch ends with one reported outcome or with an early close.
 */
package com.lemon.share.sina;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lemon.share.ShareResultNotifier;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;

import java.io.File;

public class MicroBlogShareActivity extends Activity implements WbShareCallback {

    /**
     * Null until shareImage or shareVideo runs; onNewIntent ignores intents while it is still
     * null.
     */
    private WbShareHandler shareHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        int type = bundle.getInt("key_type");
        String appId = bundle.getString("key_appid");
        String description = bundle.getString("key_description");
        String filePath = bundle.getString("key_filepath");
        // The SDK is installed before any handler is created, with the same callback URL and scope
        // list as WeiboShareChannel uses.
        WbSdk.install(this, new AuthInfo(this, appId, "http://sns.whalecloud.com/sina2/callback",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
        switch (type) {
            case 1:
                shareImage(filePath, description);
                break;
            case 2:
                shareVideo(filePath, description);
                break;
            default:
                finish();
        }
    }

    @Override
    public void onWbShareSuccess() {

        ShareResultNotifier.getInstance().onSuccess();
        finish();
    }

    @Override
    public void onWbShareCancel() {

        ShareResultNotifier.getInstance().onCancel();
        finish();
    }

    @Override
    public void onWbShareFail() {

        // Error code 2 marks a failed share, the same code the QQ screens use.
        ShareResultNotifier.getInstance().onError(2, "share failure!");
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Result intents arriving after the default branch closed the screen find no handler and
        // are dropped.
        if (null != shareHandler) {
            shareHandler.doResultIntent(intent, this);
        }
    }

    private void shareImage(String filePath, String description) {

        // A new handler is made for each share and registered before shareMessage is called.
        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();

        ImageObject imageObject = new ImageObject();
        // Each image object gets a newly generated GUID as its identify value.
        imageObject.identify = Utility.generateGUID();
        imageObject.imagePath = filePath;

        TextObject textObject = new TextObject();
        textObject.text = description;

        WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();
        weiboMultiMessage.textObject = textObject;
        weiboMultiMessage.imageObject = imageObject;
        shareHandler.shareMessage(weiboMultiMessage, true);
    }

    private void shareVideo(String filePath, String description) {

        shareHandler = new WbShareHandler(this);
        shareHandler.registerApp();

        TextObject textObject = new TextObject();
        textObject.text = description;

        VideoSourceObject videoSourceObject = new VideoSourceObject();
        // The path becomes a file Uri. For type 2, the path is the one WeiboShareChannel sent as
        // key_filepath, which for a web-page share is the thumbnail path.
        videoSourceObject.videoPath = Uri.fromFile(new File(filePath));

        WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();
        weiboMultiMessage.textObject = textObject;
        weiboMultiMessage.videoSourceObject = videoSourceObject;
        shareHandler.shareMessage(weiboMultiMessage, true);
    }
}
