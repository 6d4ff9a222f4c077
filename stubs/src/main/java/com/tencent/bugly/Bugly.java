/*
 * Stand-in for the Bugly crash-reporting SDK (a hosted service that can't be had here). It keeps
 * what the app hands it in memory and writes it to the app's log; nothing is uploaded.
 */
package com.tencent.bugly;

import android.content.Context;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

public class Bugly {
    private static final String TAG = "Bugly";
    public static final Map<String, String> userData = new HashMap<>();
    public static boolean developmentDevice;

    public static void init(Context context, String appId, boolean debug, CrashReport.UserStrategy strategy) {
        Log.i(TAG, "init " + appId + ", channel " + strategy.getAppChannel() + ", version " + strategy.getAppVersion());
    }

    public static void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }

    public static void setIsDevelopmentDevice(Context context, boolean isDevelopmentDevice) {
        developmentDevice = isDevelopmentDevice;
    }
}
