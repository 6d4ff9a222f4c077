package com.lm.fucamera.display;

import android.graphics.Bitmap;

/**
 * Something that hands out the picture it rendered as a bitmap.
 */
public interface DisplayRenderer {
    /**
     * May return null when there is nothing to read back, as CaptureResult does.
     */
    Bitmap getBitmap();
}
