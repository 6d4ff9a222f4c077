package com.lemon.faceu.plugin.camera.render;

import android.graphics.Bitmap;

import c.a.i_2;

/**
 * Provides bitmaps as a stream of type i_2.
 */
public interface BitmapSource {
    i_2<Bitmap> getBitmapObservable();
}
