/*
 * Share channel for QZone that starts QZoneShareActivity. Like the QQ channel, it holds the app id
 * and a weak activity reference. Every method reports error code 1 and stops if that activity is
 * gone or finishing. Share arguments go to the screen as intent extras, with key_type 1 for an
 * image and 2 for a web page. isInstalled checks a single package.
 */
package com.lemon.share.qq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.lemon.faceu.common.bitmap.PackageUtil;
import com.lemon.share.ShareChannel;
import com.lemon.share.ShareParams;
import com.lemon.share.ShareResultNotifier;
import com.lemon.share.ShareType;

import java.lang.ref.WeakReference;

public class QZoneShareChannel extends ShareChannel {

    private String appId;
    /**
     * Weak reference, so get() may return null once the caller's activity is collected; each
     * method checks for that.
     */
    private WeakReference<Activity> activityRef;

    public QZoneShareChannel(ShareParams params, String appId, Activity activity) {

        super(params);
        this.appId = appId;
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public ShareType getShareType() {

        return ShareType.SHARE_TYPE_QZONE;
    }

    @Override
    protected void shareImage(String imageLocalUrl, Bitmap fullImage, String title, String description) {

        Activity activity = activityRef.get();
        if (null == activity || activity.isFinishing()) {
            ShareResultNotifier.getInstance().onError(1, "activity has finish or recycler!");
            return;
        }

        // Only the local image path is passed; the bitmap stays here.
        Intent intent = new Intent(activity, QZoneShareActivity.class);
        intent.putExtra("key_appid", appId);
        intent.putExtra("key_title", title);
        intent.putExtra("key_description", description);
        intent.putExtra("key_filepath", imageLocalUrl);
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

        Intent intent = new Intent(activity, QZoneShareActivity.class);
        intent.putExtra("key_appid", appId);
        intent.putExtra("key_title", title);
        intent.putExtra("key_description", description);
        // The thumbnail path travels as key_filepath. For type 2, QZoneShareActivity sends it as
        // videoPath and does not use the target URL put below.
        intent.putExtra("key_filepath", thumbilLocalUrl);
        intent.putExtra("key_targetUrl", url);
        intent.putExtra("key_type", 2);
        activity.startActivity(intent);
    }

    @Override
    public boolean isInstalled() {

        Activity activity = activityRef.get();
        // When the activity is gone, this reports error 1 to the notifier and also answers false.
        if(null == activity || activity.isFinishing()) {
            ShareResultNotifier.getInstance().onError(1, "activity has finish or recycler!");
            return false;
        }

        // Only the main QQ package is checked; unlike the QQ channel, there is no SDK check.
        return PackageUtil.isPackageInstalled(activity, "com.tencent.mobileqq");
    }
}
