package com.lemon.faceu.openglfilter.gpuimage.config;

/**
 * The base beauty setting of the chain (slot 1): it carries the base level (0..100) that the
 * beauty filters and the reports read, and draws no pass of its own.
 */
public class BeautyParams extends BaseFaceFilter {

    /**
     * Always false, so drawToFramebuffer never takes it into the active passes.
     */
    @Override
    public boolean isEnabled() {
        // Only a parameter holder: the chain skips it when drawing.
        return false;
    }
}
