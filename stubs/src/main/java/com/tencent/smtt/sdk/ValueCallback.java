// Stand-in for the Tencent X5 web SDK's ValueCallback (same contract as android.webkit.ValueCallback).
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
