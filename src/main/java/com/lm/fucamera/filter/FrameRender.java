package com.lm.fucamera.filter;

import com.lm.camerabase.detect.FaceFrame;

import java.nio.FloatBuffer;

/**
 * A GL pass DisplayRender draws camera frames through (the app's effect chain, or a plain copy).
 * Called on the GL thread only.
 */
public interface FrameRender {
    /**
     * Creates the GL objects; needs a current GL context.
     */
    void init();

    /**
     * Size of the surface drawn to; set it again whenever that size changes.
     */
    void setSize(int width, int height);

    /** Draws texture textureId into framebuffer fbo (0 or less: the screen). */
    void draw(int fbo, int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer);

    /** Device direction in quarter turns (OrientationProvider). */
    void setDirection(int direction);

    /** "NORMAL" for preview frames, "CAPTURE" for captures. */
    void setStage(String stage);

    void setFaceFrame(FaceFrame faceFrame, int width, int height);

    void pause();

    void resume();

    /** Leaves the display; called before destroy. */
    void detach();

    /**
     * Frees the GL objects; runs on the GL thread after detach.
     */
    void destroy();
}
