/*
 * Wraps a fixed-size GL framebuffer object whose colour attachment is an RGBA texture. allocate
 * creates both on the current GL context only when they are missing, and -1 marks an id not yet
 * created. destroy releases them and resets the ids, so allocate can build them again. Every GL
 * call needs the context that created them to be current on the calling thread.
 */
package com.lm.camerabase.gles;

import android.opengl.GLES20;

import com.lm.camerabase.utils.GlUtils;

/**
 * A GL framebuffer object with an RGBA texture attached.
 */
public class FrameBuffer {
    private final int width;
    private final int height;
    private int fboId = -1;
    private int textureId = -1;

    public FrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public FrameBuffer allocate() {
        // Makes allocate safe to call before each use; once ready it does nothing.
        if (isReady()) {
            return this;
        }
        textureId = GlUtils.createTexture2D(width, height, GLES20.GL_RGBA);
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        fboId = fbo[0];
        // Binds only to attach the texture. Framebuffer 0 is left bound afterwards, not whatever
        // was bound before the call.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, textureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return this;
    }

    public boolean isReady() {
        return fboId != -1 && textureId != -1;
    }

    public int getFboId() {
        return fboId;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void destroy() {
        if (fboId != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{fboId}, 0);
            fboId = -1;
        }
        GlUtils.deleteTexture(textureId);
        // Both ids end at -1, so isReady is false until the next allocate.
        textureId = -1;
    }

    @Override
    public String toString() {
        return "FrameBuffer{fbo=" + fboId + ", tex=" + textureId + ", " + width + "x" + height + '}';
    }
}
