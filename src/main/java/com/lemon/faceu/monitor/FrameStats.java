/*
 * Keeps one shared instance that records trace start times and per-name frame windows under its
 * own lock. Results go to the current listener outside that lock. endTrace pairs with startTrace
 * by name, and the three frame marks share countFrame, which reports once at least a second has
 * passed.
 */
package com.lemon.faceu.monitor;

import java.util.HashMap;
import java.util.Map;

/**
 * Times named traces (start to end) and counts preview, detect and render frames; each finished
 * trace, and each second's frame count, goes to the listener.
 */
public class FrameStats {
    private static final FrameStats INSTANCE = new FrameStats();
    /**
     * Keyed by trace name; starting the same name again overwrites the earlier start time.
     */
    private final Map<String, Long> starts = new HashMap<>();
    private PerfListener listener;
    /**
     * Each value is {window start in uptime ms, frames counted in the window}.
     */
    private final Map<String, long[]> frameCounts = new HashMap<>();

    public static FrameStats getInstance() {
        return INSTANCE;
    }

    public synchronized void setListener(PerfListener listener) {
        this.listener = listener;
    }

    public synchronized void startTrace(String name) {
        starts.put(name, System.currentTimeMillis());
    }

    public void endTrace(String name) {
        PerfListener target;
        long duration;
        synchronized (this) {
            // Removing the entry makes each start report at most once; an end with no start
            // returns silently.
            Long start = starts.remove(name);
            if (start == null) {
                return;
            }
            duration = System.currentTimeMillis() - start;
            target = listener;
        }
        // The listener is called after the lock is released, so a slow listener does not block
        // other threads.
        if (target != null) {
            target.onTrace(name, duration);
        }
    }

    public void markPreviewFrame(long uptimeMs) {
        countFrame("preview_fps", uptimeMs);
    }

    public void markDetectFrame(long uptimeMs, boolean enabled) {
        if (enabled) {
            countFrame("detect_fps", uptimeMs);
        }
    }

    public void markRenderFrame() {
        countFrame("render_fps", android.os.SystemClock.uptimeMillis());
    }

    /**
     * Counts a frame; once a second has passed since the count began, reports the count.
     */
    private void countFrame(String name, long uptimeMs) {
        PerfListener target = null;
        long frames = 0;
        synchronized (this) {
            long[] count = frameCounts.get(name);
            if (count == null) {
                // The first frame for a name opens its window with a count of 1 and reports
                // nothing.
                frameCounts.put(name, new long[]{uptimeMs, 1});
                return;
            }
            count[1]++;
            // With the window opened at 0 and frames at 500 and 1000, the count reaches 3 at 1000
            // and 3 is reported; the window then restarts at 1000.
            if (uptimeMs - count[0] >= 1000) {
                frames = count[1];
                count[0] = uptimeMs;
                // The counter restarts at 0, so the frame that closed a window is counted only in
                // that window.
                count[1] = 0;
                target = listener;
            }
        }
        if (target != null) {
            target.onTrace(name, frames);
        }
    }
}
