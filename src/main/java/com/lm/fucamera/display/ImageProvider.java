package com.lm.fucamera.display;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.lm.camerabase.detect.FaceFrame;

/**
 * A source of camera frames for DisplayRender: textures to draw, their face results and a bitmap
 * of the last frame.
 */
public interface ImageProvider {
    /**
     * Notified when a new frame can be drawn.
     */
    interface ProviderListener {
        void onImageAvailable(ImageProvider provider);
    }

    /**
     * A single listener: setting another replaces the previous one.
     */
    void setListener(ProviderListener listener);

    /** The texture of the current frame (GL thread), or -1. */
    int getTextureId();

    /** Copies the last face result, mapped to width x height, into result. */
    void fillFaceResult(FaceFrame result, int width, int height);

    boolean isRunning();

    /** Like getTextureId; also fills pixels with the frame's RGBA pixels when not null. */
    int fetchTexture(FramePixels.PixelFrame pixels);

    Point getPreviewSize();

    Bitmap getLastBitmap();
}
