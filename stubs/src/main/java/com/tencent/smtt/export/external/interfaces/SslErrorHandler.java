// Stand-in for the Tencent X5 web SDK's SslErrorHandler: hands on to android.webkit.SslErrorHandler.
package com.tencent.smtt.export.external.interfaces;

public interface SslErrorHandler {
    void proceed();

    void cancel();
}
