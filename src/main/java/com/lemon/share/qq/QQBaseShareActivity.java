/*
 * Runs one QQ or QZone share per launch and reports how it ended. onCreate reads the share
 * arguments from the intent extras and hands them by type to the subclass's shareImage or
 * shareWebPage. Those start the Tencent SDK share with shareListener as the callback. The SDK
 * reports back either through that listener directly or through onActivityResult, which forwards
 * matching results to Tencent.onActivityResultData. Each callback reports to the
 * ShareResultNotifier singleton and then finishes the activity.
 */
package com.lemon.share.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lemon.share.ShareResultNotifier;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

/**
 * QQ等分享的base
 * @see QQShareActivity 用于显示QQ分享
 * @see QZoneShareActivity 用于显示空间分享
 */
public abstract class QQBaseShareActivity extends Activity {

    /**
     * Subclasses pass this listener to the SDK. Each outcome is reported once and then closes the
     * screen. Error code 2 marks an SDK failure, while the channels use 1 when their activity is
     * gone.
     */
    protected IUiListener shareListener = new IUiListener() {

        @Override
        public void onComplete(Object arg0) {

            ShareResultNotifier.getInstance().onSuccess();
            finish();
        }

        @Override
        public void onError(UiError arg0) {

            ShareResultNotifier.getInstance().onError(2, "share failure!");
            finish();
        }

        @Override
        public void onCancel() {

            ShareResultNotifier.getInstance().onCancel();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The keys match those the share channels put. A missing string key reads as null, and a
        // missing key_type reads as 0, which falls to the default branch.
        Bundle bundle = getIntent().getExtras();
        int type = bundle.getInt("key_type");
        String appId = bundle.getString("key_appid");
        String description = bundle.getString("key_description");
        String title = bundle.getString("key_title");
        String filePath = bundle.getString("key_filepath");
        // Type 1 is an image share, 2 a web page; any other value starts nothing and closes the
        // screen.
        switch (type) {
            case 1:
                shareImage(filePath, appId, title, description);
                break;
            case 2:
                String url = bundle.getString("key_targetUrl");
                shareWebPage(filePath, url, appId, title, description);
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // QQ分享与空间分享的请求码
        if (requestCode == 10103 || requestCode == 10104) {
            Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Implementations must start an SDK share that calls shareListener, since only its callbacks
     * finish this screen.
     */
    protected abstract void shareImage(String filePath, String appId, String title, String summary);

    protected abstract void shareWebPage(String filePath, String targetUrl, String appId, String title, String summary);
}
