package com.lemon.faceu.common.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import com.tencent.smtt.sdk.WebView;

/**
 * The web view of the app's H5 pages: scripts on (the pages talk to the app through a JsBridge),
 * the interfaces the platform injects on old systems removed, no saved passwords, and no script
 * of a file page may read other files.
 */
public class SafeWebView extends WebView {

    public SafeWebView(Context context) {
        super(context);
        // Both constructors harden before any page can load.
        harden();
    }

    public SafeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        harden();
    }

    private void harden() {
        // These names belong to interfaces the platform adds by itself on old systems. Removing
        // them keeps page script from reaching them.
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSavePassword(false);
        // A file page may read neither other files nor any other origin.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
    }
}
