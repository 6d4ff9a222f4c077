/*
 * Publishes to QZone through publishToQzone, passing the inherited listener so the base class
 * reports the result and closes the screen.
 */
package com.lemon.share.qq;

import android.os.Bundle;

import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class QZoneShareActivity extends QQBaseShareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void shareImage(String filePath, String appId, String title, String summary) {

        Tencent tencent = Tencent.createInstance(appId, this);

        final Bundle params = new Bundle();
        params.putInt("req_type", 3);
        params.putString("summary", summary);
        // The image goes in as a one-element list under imageUrl; title is not sent.
        ArrayList<String> imageUrl = new ArrayList<>();
        imageUrl.add(filePath);
        params.putStringArrayList("imageUrl", imageUrl);
        tencent.publishToQzone(this, params, shareListener);
    }

    @Override
    protected void shareWebPage(String filePath, String targetUrl, String appId, String title, String summary) {

        Tencent tencent = Tencent.createInstance(appId, this);
        final Bundle params = new Bundle();
        // This request sends an empty summary and the file path as videoPath, so targetUrl, title
        // and summary are not sent.
        params.putInt("req_type", 4);
        params.putString("summary", "");
        params.putString("videoPath", filePath);
        tencent.publishToQzone(this, params, shareListener);
    }
}
