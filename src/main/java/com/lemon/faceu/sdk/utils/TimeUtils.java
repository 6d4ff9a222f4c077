package com.lemon.faceu.sdk.utils;

import android.os.SystemClock;

/**
 * Time measuring helpers.
 */
public class TimeUtils {
    /**
     * Measures the time since it was made, in milliseconds.
     */
    public static class Stopwatch {
        /**
         * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
         */
        private final long start = SystemClock.elapsedRealtime();

        public long getElapsed() {
            return SystemClock.elapsedRealtime() - start;
        }
    }
}
