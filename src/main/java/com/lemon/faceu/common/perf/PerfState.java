package com.lemon.faceu.common.perf;

/**
 * Start-up timestamps (ms since the epoch), 0 until reached.
 */
public class PerfState {
    public static long appCreateStartTime;
    public static long appCreateEndTime;
    public static long initStartTime;
    public static long preloadEndTime;
    public static long startPreviewEndTime;
    public static long firstPreviewTime;
    public static long firstRenderTime;
    public static long firstFrameTime;

    /**
     * Marks the first frame shown; later calls keep the first time.
     */
    public static void onFirstFrameTime() {
        // 0 means not reached yet, so only the first call sets the time.
        if (firstFrameTime == 0) {
            firstFrameTime = System.currentTimeMillis();
        }
    }
}
