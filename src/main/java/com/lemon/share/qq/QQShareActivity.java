/*
 * Sends QQ shares through the Tencent SDK. Each method fills a parameter Bundle and calls
 * shareToQQ with the inherited listener.
 */
package com.lemon.share.qq;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.tauth.Tencent;

public class QQShareActivity extends QQBaseShareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void shareImage(String filePath, String appId, String title, String summary) {

        // A fresh SDK instance is created for each share, bound to this activity so the SDK can
        // start its own screens from it.
        Tencent tencent = Tencent.createInstance(appId, this);
        Bundle params = new Bundle();
        // The request type differs between the two methods: 5 here, 1 for a web page. An image
        // share sends only the local path and the app label, so title and summary are not used.
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", filePath);
        params.putString("appName", getAppName());
        params.putInt("cflag", 2);
        tencent.shareToQQ(this, params, shareListener);
    }

    @Override
    protected void shareWebPage(String filePath, String targetUrl, String appId, String title, String summary) {

        Tencent tencent = Tencent.createInstance(appId, this);
        Bundle params = new Bundle();
        // Besides the page URL, title and summary, the image path is passed too. It is null when
        // the channel did not supply key_filepath.
        params.putInt("req_type", 1);
        params.putString("imageLocalUrl", filePath);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", targetUrl);
        params.putInt("cflag", 2);
        tencent.shareToQQ(this, params, shareListener);
    }

    /**
     * Resolves this package's label resource id through PackageManager. If the label has no
     * resource id, or any lookup throws, the exception is printed and null is returned, so appName
     * goes to the SDK as null.
     */
    public synchronized String getAppName() {

        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
