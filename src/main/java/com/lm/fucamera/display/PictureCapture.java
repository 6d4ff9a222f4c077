package com.lm.fucamera.display;

import android.graphics.Bitmap;

/**
 * Asynchronous bitmap capture of the preview.
 */
public class PictureCapture {
    /**
     * Result of one asynchronous capture: a bitmap or a failure.
     */
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);

        void onFailed();
    }
}
