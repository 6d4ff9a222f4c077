package com.lm.fucamera.display;

import android.graphics.Bitmap;

/**
 * A rendered capture: the framebuffer holding it, its size, the renderer to read it back with
 * and, when asked for (capture flag 8), the raw pixels.
 */
public class CaptureResult implements DisplayRenderer {
    private final int fboId;
    private final int width;
    private final int height;
    private final int flags;
    private final GlRenderer renderer;
    /**
     * Left null unless raw pixels were asked for; set after construction, so it is not final.
     */
    private FramePixels.PixelFrame pixelFrame;

    public CaptureResult(int fboId, int width, int height, int flags, GlRenderer renderer) {
        this.fboId = fboId;
        this.width = width;
        this.height = height;
        this.flags = flags;
        this.renderer = renderer;
    }

    public void setPixelFrame(FramePixels.PixelFrame pixelFrame) {
        this.pixelFrame = pixelFrame;
    }

    public FramePixels.PixelFrame getPixelFrame() {
        return pixelFrame;
    }

    public int getFboId() {
        return fboId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFlags() {
        return flags;
    }

    /** Reads the captured image back (blocks until the GL thread has read it). */
    @Override
    public Bitmap getBitmap() {
        // Without a renderer the framebuffer cannot be read back, so this result has no bitmap.
        if (renderer == null) {
            return null;
        }
        // Reads width x height pixels of fboId, so that framebuffer must still hold the capture
        // when this runs.
        return renderer.readFbo(fboId, width, height);
    }

    @Override
    public String toString() {
        return "CaptureResult{fbo=" + fboId + ", " + width + "x" + height + ", flags=" + flags + '}';
    }
}
