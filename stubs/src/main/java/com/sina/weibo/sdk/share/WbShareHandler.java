// Stand-in for the Weibo SDK (com.sina.weibo.sdk.share.WbShareHandler). Plain behaviour: the
// message is handed to the Weibo app by an ACTION_SEND Intent. The answer comes back to the
// sharing activity as a new Intent carrying "_weibo_resp_errcode" (0 success, 1 cancel, 2 fail);
// when Weibo is not installed that answer (fail) is sent back at once.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

import java.io.File;

public class WbShareHandler {
    public static final String RESP_ERRCODE = "_weibo_resp_errcode";
    public static final int ERR_OK = 0;
    public static final int ERR_CANCEL = 1;
    public static final int ERR_FAIL = 2;

    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        registered = true;
        return true;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        // clientOnly is ignored here, so a missing Weibo app always answers fail; the real handler
        // falls back to a web share when clientOnly is false.
        if (!registered || !WbSdk.isWbInstall(activity)) {
            answer(ERR_FAIL);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WbSdk.WEIBO_PACKAGE);
        intent.setType("text/plain");
        if (message.videoSourceObject != null && message.videoSourceObject.videoPath != null) {
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, message.videoSourceObject.videoPath);
        } else if (message.imageObject != null && message.imageObject.imagePath != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(message.imageObject.imagePath)));
        }
        if (message.textObject != null && message.textObject.text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message.textObject.text);
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            answer(ERR_FAIL);
        }
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null || callback == null) {
            return;
        }
        switch (intent.getIntExtra(RESP_ERRCODE, ERR_CANCEL)) {
            case ERR_OK:
                callback.onWbShareSuccess();
                break;
            case ERR_FAIL:
                callback.onWbShareFail();
                break;
            default:
                callback.onWbShareCancel();
                break;
        }
    }

    private void answer(int code) {
        Intent back = new Intent(activity, activity.getClass());
        back.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        back.putExtra(RESP_ERRCODE, code);
        activity.startActivity(back);
    }
}
