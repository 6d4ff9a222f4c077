/*
 * Share channel for QQ that starts QQShareActivity to do the actual SDK call. It keeps the app id
 * and a weak reference to the calling activity. Each share method first checks that the activity
 * still exists and is not finishing, and if not reports error code 1 to ShareResultNotifier.
 * Otherwise it packs its arguments into intent extras under the keys QQBaseShareActivity reads,
 * with key_type 1 for an image and 2 for a web page. isInstalled asks the SDK first and then falls
 * back to package checks.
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
import com.tencent.tauth.Tencent;

import java.lang.ref.WeakReference;

public class QQShareChannel extends ShareChannel {

    private String appId;
    /**
     * Weak so the channel does not keep a closed activity alive, which means every method must
     * handle get() returning null.
     */
    private WeakReference<Activity> activityRef;

    public QQShareChannel(ShareParams params, String appId, Activity activity) {

        super(params);
        this.appId = appId;
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public ShareType getShareType() {

        return ShareType.SHARE_TYPE_TECENTQQ;
    }

    @Override
    protected void shareImage(String imageLocalUrl, Bitmap fullImage, String title, String description) {

        Activity activity = activityRef.get();
        // A finishing activity is treated like a collected one. The error goes to the notifier, so
        // the caller sees a failed share rather than an exception.
        if (null == activity || activity.isFinishing()) {
            ShareResultNotifier.getInstance().onError(1, "activity has finish or recycler!");
            return;
        }

        // Only the local path crosses to the share screen; the fullImage bitmap is not passed.
        Intent intent = new Intent(activity, QQShareActivity.class);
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

        // No key_filepath is put here, so the share screen reads a null image path for the web
        // page; the thumbnail path and bitmap are not passed.
        Intent intent = new Intent(activity, QQShareActivity.class);
        intent.putExtra("key_appid", appId);
        intent.putExtra("key_title", title);
        intent.putExtra("key_description", description);
        intent.putExtra("key_targetUrl", url);
        intent.putExtra("key_type", 2);
        activity.startActivity(intent);
    }

    @Override
    public boolean isInstalled() {

        Activity activity = activityRef.get();
        // Besides returning false, this also reports error 1 to the notifier.
        if (null == activity || activity.isFinishing()) {
            ShareResultNotifier.getInstance().onError(1, "activity has finish or recycler!");
            return false;
        }

        // The check short-circuits: the package checks run only when the SDK says QQ is absent,
        // and any one of the three packages counts as installed.
        Tencent tencent = Tencent.createInstance(appId, activity.getApplicationContext());
        return tencent.isQQInstalled(activity)  // 判断QQ是否安装
                || PackageUtil.isPackageInstalled(activity, "com.tencent.mobileqq")
                || PackageUtil.isPackageInstalled(activity, "com.tencent.mobileqqi")
                || PackageUtil.isPackageInstalled(activity, "com.tencent.qqlite");
    }
}
