package com.lm.fucamera.display;

import java.nio.IntBuffer;

/**
 * Raw pixels of a capture.
 */
public class FramePixels {
    /**
     * The only format constant here; both constructors leave format at 0 until it is set.
     */
    public static final int FORMAT_RGBA = 1;

    public static class PixelFrame {
        public int width;
        public int height;
        /** Row offset of the pixels in a larger image; 0 for a whole image. */
        public int offset;
        /** True when rows are bottom-up (read from GL). */
        public boolean flipY;
        public IntBuffer pixels;
        public int format;

        public PixelFrame() {
        }

        /**
         * Leaves pixels null; the caller fills them.
         */
        public PixelFrame(int width, int height, int offset) {
            this.width = width;
            this.height = height;
            this.offset = offset;
        }
    }
}
