package com.lemon.faceu.common.perf;

import com.lemon.faceu.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs how long named steps take: {@link #begin} starts the clock, {@link #end} logs the time.
 */
public class PerfLog {
    private static final String TAG = "PerfLog";
    private static final Map<String, Long> starts = new HashMap<>();

    public static synchronized void begin(String name) {
        // Calling begin again with the same name restarts that clock.
        starts.put(name, System.currentTimeMillis());
    }

    public static synchronized void end(String name) {
        // remove clears the entry, so an end without a begin, or a second end, logs nothing.
        Long start = starts.remove(name);
        if (start != null) {
            Logger.d(TAG, "%s: %d ms", name, System.currentTimeMillis() - start);
        }
    }

    public static void log(String msg) {
        Logger.d(TAG, msg);
    }
}
