package com.lemon.faceu.plugin.camera.render;

import android.graphics.Bitmap;

import io.reactivex.Observable;

/**
 * Provides bitmaps as an Observable stream.
 */
public interface BitmapSource {
    Observable<Bitmap> getBitmapObservable();
}
