package com.lemon.faceu.plugin.camera.misc;

/**
 * A beauty selection with its own levels (smoothing, whitening, sharpening, brightness, contrast)
 * instead of the defaults.
 */
public class ExtendedCameraParams extends CameraParams {
    /**
     * -1 means unset; any value of 0 or above replaces the default.
     */
    public float smoothLevel = -1;
    public float smoothRadius = -1;
    public float whiteLevel = -1;
    public float sharpenLevel = -1;
    public float brightLevel = -1;
    public float contrastLevel = -1;

    public ExtendedCameraParams() {
    }

    public ExtendedCameraParams(CameraParams base) {
        // The levels are not taken from base; they start unset.
        super(base);
    }

    /** True once any level is set (a level below 0 means unset). */
    public boolean hasCustomParams() {
        return smoothLevel >= 0 || smoothRadius >= 0 || whiteLevel >= 0 || sharpenLevel >= 0
                || brightLevel >= 0 || contrastLevel >= 0;
    }
}
