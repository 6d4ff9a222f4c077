package com.lm.fucamera.display;

import com.lm.fucamera.filter.FrameRender;

/**
 * Optional extra passes of one capture: a viewport for the first pass and renders run before and
 * after the frame render. Any of them may be null.
 */
public interface ImageProcessor {
    /**
     * Sizes of the source image and of the target, and whether the source is a bitmap.
     */
    class Params {
        public boolean fromBitmap;
        public int imageWidth;
        public int imageHeight;
        public int targetWidth;
        public int targetHeight;
    }

    /** {x, y, width, height}, or null for the whole image. */
    int[] computeViewport(Params params);

    FrameRender createPreRender(Params params);

    FrameRender createPostRender(Params params);
}
