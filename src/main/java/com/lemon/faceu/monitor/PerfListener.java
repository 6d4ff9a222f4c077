package com.lemon.faceu.monitor;

import android.content.Context;

import com.lemon.faceu.sdk.utils.Logger;

/**
 * Receives finished traces (their time in ms) and frame rates; the app's listener writes them to the log.
 */
public abstract class PerfListener {
    /**
     * value is milliseconds for a trace, and frames per window for the *_fps names.
     */
    public abstract void onTrace(String name, long value);

    public static PerfListener create(Context context) {
        return new PerfListener() {
            @Override
            public void onTrace(String name, long value) {
                Logger.i("Perf", "%s: %d", name, value);
            }
        };
    }
}
