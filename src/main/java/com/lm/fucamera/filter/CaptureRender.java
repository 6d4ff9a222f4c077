package com.lm.fucamera.filter;

import android.opengl.GLES20;

import com.lm.camerabase.gles.FrameBuffer;

import java.nio.FloatBuffer;

/**
 * Shows a capture over the preview frame that was cached when the capture started: draws the
 * cached frame, then blends the drawn texture over it. Owns the cache framebuffer.
 */
public class CaptureRender extends TransformRender {
    private FrameBuffer cacheFbo;

    public CaptureRender(FrameBuffer cacheFbo) {
        this.cacheFbo = cacheFbo;
    }

    @Override
    public void draw(int fbo, int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        // Draws into the given framebuffer; negative fbo means the screen.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo < 0 ? 0 : fbo);
        // Without a ready cache, only the captured texture is drawn.
        if (cacheFbo != null && cacheFbo.isReady()) {
            drawTexture(cacheFbo.getTextureId(), vertexBuffer, texCoordBuffer);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // Premultiplied-alpha "over": the capture keeps its colour where opaque and lets the
        // cached frame show through where transparent.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawTexture(textureId, vertexBuffer, texCoordBuffer);
        // Turned off again so later passes draw unblended.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void destroy() {
        // Also frees the cache framebuffer; nulling it makes a second destroy do nothing.
        super.destroy();
        if (cacheFbo != null) {
            cacheFbo.destroy();
            cacheFbo = null;
        }
    }
}
