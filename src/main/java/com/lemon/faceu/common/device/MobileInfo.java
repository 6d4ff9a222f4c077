/*
 * Builds one log line from the device's build fields, its processor count and the JVM heap
 * ceiling.
 */
package com.lemon.faceu.common.device;

import android.os.Build;

/**
 * One line describing the device, for the log.
 */
public class MobileInfo {
    public static String info() {
        return "manufacturer: " + Build.MANUFACTURER + ", model: " + Build.MODEL + ", sdk: " + Build.VERSION.SDK_INT
                + ", cpus: " + Runtime.getRuntime().availableProcessors()
                + ", max memory: " + (Runtime.getRuntime().maxMemory() >> 20) + "M";
    }
}
