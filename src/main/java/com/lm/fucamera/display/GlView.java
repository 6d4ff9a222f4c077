package com.lm.fucamera.display;

/**
 * The GL view a renderer runs in: posts work to its GL thread and asks for a redraw.
 */
public interface GlView {
    /**
     * Runnables run on the GL thread; FuCameraCore queues recording switches and release through
     * it.
     */
    void queueEvent(Runnable runnable);

    void requestRender();
}
