/*
 * Share channel for Weibo that starts MicroBlogShareActivity. The constructor installs the Weibo
 * SDK with the application context. Each share method checks that the weakly held activity is
 * still alive, and if not reports error code 1 to ShareResultNotifier. Otherwise it starts the
 * share screen with extras under the keys that screen reads. key_type 1 is an image share and 2 a
 * web-page share, which the screen sends as a video. isInstalled asks the SDK and then checks the
 * Weibo package.
 */
package com.lemon.share.sina;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.lemon.faceu.common.bitmap.PackageUtil;
import com.lemon.share.ShareChannel;
import com.lemon.share.ShareParams;
import com.lemon.share.ShareResultNotifier;
import com.lemon.share.ShareType;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;

import java.lang.ref.WeakReference;

public class WeiboShareChannel extends ShareChannel {
    /**
     * Weak reference, so each method must handle get() returning null after the activity is
     * collected.
     */
    private WeakReference<Activity> activityRef;
    private String appId;

    public WeiboShareChannel(ShareParams params, String appId, Activity activity) {
        super(params);
        this.appId = appId;
        this.activityRef = new WeakReference<>(activity);
        // Uses the application context, so this install does not tie the SDK to the activity;
        // MicroBlogShareActivity installs again with itself as context.
        WbSdk.install(activity.getApplicationContext(),  //初始化sdk
                new AuthInfo(
                        activity.getApplicationContext(),
                        appId,
                        "http://sns.whalecloud.com/sina2/callback",
                        "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
    }

    @Override
    public ShareType getShareType() {
        return ShareType.SHARE_TYPE_MICROBLOG;
    }

    @Override
    protected void shareImage(String imageLocalUrl, Bitmap fullImage, String title, String description) {
        Activity activity = activityRef.get();
        if (null == activity || activity.isFinishing()) {
            ShareResultNotifier.getInstance().onError(1, "activity has finish or recycler!");
            return;
        }

        // The title is not sent, because the share screen builds its text only from
        // key_description.
        Intent intent = new Intent(activity, MicroBlogShareActivity.class);
        intent.putExtra("key_appid", appId);
        intent.putExtra("key_filepath", imageLocalUrl);
        intent.putExtra("key_description", description);
        intent.putExtra("key_type", 1);
        activity.startActivity(intent);
    }

    @Override
    protected void shareWebPage(String thumbilLocalUrl, String url, Bitmap thumbnail, String title, String description) {
        Activity activity = activityRef.get();
        if (null == activity || activity.isFinishing()) {
            ShareResultNotifier.getInstance().onError(1, "activity has finish or recycler!");
            return;
        }

        // For a web page, the title travels as key_description and the thumbnail path as
        // key_filepath with type 2. The screen shares that file as a video, so the url, the
        // thumbnail bitmap and the description are not passed.
        Intent intent = new Intent(activity, MicroBlogShareActivity.class);
        intent.putExtra("key_appid", appId);
        intent.putExtra("key_filepath", thumbilLocalUrl);
        intent.putExtra("key_description", title);
        intent.putExtra("key_type", 2);
        activity.startActivity(intent);
    }

    @Override
    public boolean isInstalled() {
        Activity activity = activityRef.get();
        if(null == activity || activity.isFinishing()) {
            ShareResultNotifier.getInstance().onError(1, "activity has finish or recycler!");
            return false;
        }

        // The package check runs only if the SDK reports Weibo as not installed; either check
        // passing returns true.
        return WbSdk.isWbInstall(activity)  // 判断是否安装微博客户端
                || PackageUtil.isPackageInstalled(activity, "com.sina.weibo");
    }
}
