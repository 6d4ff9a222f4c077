package com.lm.camerabase.stats;

/**
 * Receives every StatsEvent recorded through StatsRecorder.
 */
public interface StatsEventListener {
    /**
     * Runs on the recording thread, in registration order.
     */
    void onEvent(StatsEvent event);
}
