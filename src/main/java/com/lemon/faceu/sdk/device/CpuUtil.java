package com.lemon.faceu.sdk.device;

/**
 * Processor facts of this device.
 */
public class CpuUtil {

    /** Number of processor cores available to the app (at least 1). */
    public static int getCoreCount() {
        // Never below 1, so callers can size pools or divide by it.
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }
}
