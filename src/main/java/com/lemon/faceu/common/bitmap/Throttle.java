/*
 * Rate-limits actions with one timestamp shared by every caller in the process. A call passes,
 * returning false and recording the time, only when more than interval ms have passed since the
 * last pass; blocked calls leave the timestamp alone. Example with interval 800: calls at 1000,
 * 1500 and 1900 ms return false, true, false.
 */
package com.lemon.faceu.common.bitmap;

import android.os.SystemClock;

public class Throttle {
    private static long lastTriggerTime = 0;
    private static long intervalMs = 800;

    public static boolean isThrottled(long interval) {
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastTriggerTime > interval) {
            lastTriggerTime = currentTime;
            return false;
        } else {
            // A clock reading earlier than the stored time resets it to 0, so the next call
            // passes.
            if (currentTime - lastTriggerTime < 0) {
                lastTriggerTime = 0;
            }
            return true;
        }
    }

    public static boolean isThrottledDefault() {
        return isThrottled(intervalMs);
    }
}
