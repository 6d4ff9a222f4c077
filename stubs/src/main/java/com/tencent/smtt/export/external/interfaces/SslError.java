// Stand-in for the Tencent X5 web SDK's SslError: hands on the android.webkit.SslError of the system WebView.
package com.tencent.smtt.export.external.interfaces;

public interface SslError {
    int getPrimaryError();

    String getUrl();
}
