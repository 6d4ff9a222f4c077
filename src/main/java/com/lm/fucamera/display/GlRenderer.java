package com.lm.fucamera.display;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.lm.fucamera.capture.CaptureAction;
import com.lm.fucamera.filter.FrameRender;

/**
 * The GL-thread renderer of the camera view: draws provider frames through the frame render,
 * captures frames and still bitmaps into a drawing cache and shows that cache when asked.
 */
public interface GlRenderer {

    /** A still bitmap to render through the effect chain (renderFrameAsync). */
    class RenderRequest {
        public Bitmap bitmap;
        public int imageWidth;
        public int imageHeight;
        public int rotation;
        /** 4x4 texture matrix applied when uploading the bitmap (e.g. a flip). */
        public float[] matrix;
        /** 4x4 matrix mapping face points into the bitmap for the beauty engine, or null. */
        public float[] faceMatrix;
    }

    interface ResultCallback {
        void onResult(CaptureResult result);
    }

    void setImageProvider(ImageProvider provider);

    /**
     * Called from onSurfaceCreated, once per new GL surface.
     */
    void init();

    /**
     * Called from onSurfaceChanged on the GL thread, after glViewport.
     */
    void setSurfaceSize(int width, int height);

    void setGlView(GlView glView);

    void setFrameRender(FrameRender render);

    void setFaceMode(int mode);

    void renderFrameAsync(RenderRequest request, CaptureAction action, FaceDetector faceDetector);

    /** Draws one frame into textureId's target framebuffer (0: the screen); false if nothing new was drawn. */
    boolean onDrawFrame(int targetFbo);

    void captureFrame(CaptureAction action);

    Bitmap readFbo(int fbo, int width, int height);

    void queueEvent(Runnable runnable);

    void requestRender();

    void requestGlRender();

    void pause();

    void resume();

    void release();

    /**
     * Null until setSurfaceSize has given a size.
     */
    Point getSurfaceSize();

    /** 1: show the preview; 2: keep showing the cache while the provider is stopped. */
    void setVisibility(int flags);

    void rebuildCache(int frameTexture);

    void requestClearCache();

    void queueRenderCache();

    void stopRenderingBitmap();

    void setCacheEnabled(boolean enabled);

    void clearLastPixels();
}
