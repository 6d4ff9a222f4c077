package com.lm.camerabase.base;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Switches of the camera layer, set by the app at start.
 */
public class FeatureFlags {
    /** Compatibility bits from the app's camera config (CompatConfig.cameraConfig). */
    public static volatile int cameraCompatFlag = 0;

    /** Whether zsd-mode may be tried when a device has no zsl. */
    public static final AtomicBoolean zsdFlag = new AtomicBoolean(false);

    /** Turns off the asynchronous read-back of the display cache. */
    public static volatile boolean cacheReaderDisabled = false;
}
