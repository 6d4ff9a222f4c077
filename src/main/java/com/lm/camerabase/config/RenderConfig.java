package com.lm.camerabase.config;

/**
 * Options of the display renderer.
 */
public class RenderConfig {
    /**
     * Not synchronized, so a change made on another thread has no visibility guarantee.
     */
    private boolean beautyEnabled;

    public RenderConfig() {
        this(false);
    }

    public RenderConfig(boolean beautyEnabled) {
        this.beautyEnabled = beautyEnabled;
    }

    /** Whether still captures run through the beauty engine before the frame render. */
    public boolean isBeautyEnabled() {
        return beautyEnabled;
    }

    public void setBeautyEnabled(boolean beautyEnabled) {
        this.beautyEnabled = beautyEnabled;
    }
}
