package com.lm.camerabase.egl;

import android.opengl.EGLSurface;

import com.lemon.faceu.openglfilter.egl.EglCore;

/**
 * An offscreen (pbuffer) EGL surface of a given size on an EglCore, for a thread that only renders
 * into textures.
 */
public class EglWindowSurface {
    private final EglCore eglCore;
    private EGLSurface surface;

    public EglWindowSurface(EglCore eglCore, int width, int height) {
        this.eglCore = eglCore;
        // Creates a pbuffer, not a window surface; width and height set its size.
        surface = eglCore.createOffscreenSurface(width, height);
    }

    /**
     * Per EGL, must run on the rendering thread before its GL calls.
     */
    public void makeCurrent() {
        eglCore.makeCurrent(surface);
    }

    public void releaseSurface() {
        eglCore.releaseSurface(surface);
        surface = null;
    }
}
