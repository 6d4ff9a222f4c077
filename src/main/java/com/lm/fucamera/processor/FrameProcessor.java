package com.lm.fucamera.processor;

import com.lm.camerabase.frame.FrameBuffer;

/**
 * Turns a camera frame into a GL texture (GL thread).
 */
public interface FrameProcessor {
    void init();

    /**
     * Surface size used when process gets no render size.
     */
    void onSizeChanged(int width, int height);

    /** The texture of the frame drawn at renderWidth x renderHeight, or -1 when there is none. */
    int process(FrameBuffer frameBuffer, int renderWidth, int renderHeight);

    int getWidth();

    int getHeight();

    void destroy();
}
