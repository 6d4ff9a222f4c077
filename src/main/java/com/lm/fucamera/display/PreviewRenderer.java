package com.lm.fucamera.display;

import java.nio.ByteBuffer;

/**
 * Preview frame hand-over from an image provider to whoever renders it.
 */
public class PreviewRenderer {
    /** A copy of the frame a provider rendered: pixels (format 0 = NV21) and how to show them. */
    public static class RenderRequest {
        public boolean mirror;
        public int width;
        public int height;
        public int format;
        public int rotation;
        /**
         * Bytes laid out as format says; NV21 is the full Y plane, then interleaved VU.
         */
        public ByteBuffer data;
    }
}
