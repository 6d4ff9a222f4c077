package com.lm.camerabase.frame;

import com.lm.camerabase.detect.FaceFrame;

import java.nio.ByteBuffer;

/**
 * A camera frame that can be detected on and drawn: its pixels (locked while read), its size and
 * the face result detected on it.
 */
public interface ImageFrame {
    /**
     * Values of FrameData.format.
     */
    int FORMAT_NV21 = 0;
    int FORMAT_RGBA = 1;

    class FrameData {
        /** Pixels from position 0; NV21 (w*h*3/2 bytes) or RGBA (w*h*4 bytes). */
        public ByteBuffer data;
        public int width;
        public int height;
        /** Clockwise rotation that turns the pixels upright for display. */
        public int rotation;
        public boolean mirror;
        public int format;
    }

    /** The frame's pixels, or null when it holds none; call unlockFrameData when done. */
    FrameData lockFrameData();

    /**
     * Call once after every lockFrameData, even when it returned null.
     */
    void unlockFrameData();

    FaceFrame getFaceResult();

    int getWidth();

    int getHeight();
}
