package com.lm.fucamera.display;

/**
 * How the camera view captures pictures: whether the high-quality (device picture) capture is used
 * and whether capture features are on at all. The default is neither.
 */
public class CaptureOptions {
    /**
     * Both flags are false here; a subclass overrides them to turn either on.
     */
    public boolean isHqCaptureEnabled() {
        return false;
    }

    public boolean isFeatureEnabled() {
        return false;
    }
}
