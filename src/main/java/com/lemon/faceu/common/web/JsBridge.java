package com.lemon.faceu.common.web;

import android.webkit.JavascriptInterface;

/**
 * The object a page's script calls the app through (window.LMApiCoreAndroid): the page names the
 * client method by keyCode, passes its JSON data and the name of the callback that gets the answer.
 */
public abstract class JsBridge {
    @JavascriptInterface
    public abstract void invokeClientMethod(String name, String keyCode, String data, String params);
}
