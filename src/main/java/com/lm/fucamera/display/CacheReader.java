/*
 * Keeps a memory copy of a width x height RGBA texture. init creates a framebuffer and a byte
 * buffer. notifyTexture reads the texture through that framebuffer and flips the rows to
 * top-first. readInto copies the result into a bitmap of the same size. notifyTexture does nothing
 * before init or after release, and init, notifyTexture and release all make GL calls.
 */
package com.lm.fucamera.display;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.lm.camerabase.utils.JniYuvEntry;

import java.nio.ByteBuffer;

/**
 * Reads the drawing cache back into memory when it is filled (notifyTexture, GL thread), so a
 * later readFbo copies memory instead of stalling on glReadPixels.
 */
public class CacheReader {
    private final int width;
    private final int height;
    private int fbo = -1;
    private ByteBuffer pixels;
    /**
     * Set only after the read and the flip are done; readInto copies nothing until then.
     */
    private volatile boolean ready;

    public CacheReader(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void init() {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        fbo = ids[0];
        pixels = ByteBuffer.allocate(width * height * 4);
        ready = false;
    }

    /** Reads texture (width x height, RGBA) into memory, top row first. */
    public void notifyTexture(int texture) {
        if (fbo == -1 || pixels == null) {
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        pixels.rewind();
        // glReadPixels returns the bottom row first, which the flip below reverses.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The negative height is what makes invertRgba flip the rows; with a positive height it
        // would return without changing anything.
        JniYuvEntry.invertRgba(pixels.array(), width, -height);
        ready = true;
    }

    public boolean canRead() {
        return ready;
    }

    public void readInto(Bitmap bitmap) {
        // The size must match exactly, so the buffer holds exactly the bitmap's pixels. Otherwise
        // the bitmap is left unchanged.
        if (!ready || bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            return;
        }
        pixels.rewind();
        bitmap.copyPixelsFromBuffer(pixels);
    }

    public void release() {
        if (fbo != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{fbo}, 0);
            fbo = -1;
        }
        pixels = null;
        ready = false;
    }
}
