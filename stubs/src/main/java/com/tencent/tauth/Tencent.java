// Stand-in for the Tencent QQ open SDK (com.tencent.tauth.Tencent). Plain behaviour: the share is
// handed to the QQ app by an ACTION_SEND Intent (request 10103 for QQ, 10104 for QZone); when QQ
// is not installed the listener hears an error at once; the activity result is answered as
// complete (RESULT_OK) or cancelled (anything else).
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

/**
 * Each share is reduced to one Intent with at most one file and one text, started for a result
 * under the request code that onActivityResultData matches.
 */
public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    public static final int ERROR_NOT_INSTALLED = -6;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public String getAppId() {
        return appId;
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        String file = params.getString("imageLocalUrl");
        // join drops null or empty parts and spaces the rest: title "Hi", empty summary, targetUrl
        // "u" gives "Hi u".
        String text = join(params.getString("title"), params.getString("summary"), params.getString("targetUrl"));
        send(activity, file, text, REQUEST_QQ_SHARE, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        String file = params.getString("videoPath");
        ArrayList<String> images = params.getStringArrayList("imageUrl");
        // Only the video path or else the first image is sent; further images are dropped.
        if (file == null && images != null && !images.isEmpty()) {
            file = images.get(0);
        }
        send(activity, file, params.getString("summary"), REQUEST_QZONE_SHARE, listener);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null || (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE)) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(data == null ? null : data.getExtras());
        } else {
            listener.onCancel();
        }
        return true;
    }

    private void send(Activity activity, String file, String text, int requestCode, IUiListener listener) {
        if (!isQQInstalled(activity)) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", null));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        if (file != null) {
            String lower = file.toLowerCase();
            intent.setType(lower.endsWith(".mp4") ? "video/*" : "image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
        } else {
            intent.setType("text/plain");
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ cannot receive the share", e.toString()));
        }
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p != null && !p.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(p);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
