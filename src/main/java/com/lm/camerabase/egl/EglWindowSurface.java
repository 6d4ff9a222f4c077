package com.lm.camerabase.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An offscreen (pbuffer) EGL surface of a given size on an EglCore, for a thread that only renders
 * into textures.
 */
public class EglWindowSurface {
    private final EglCore eglCore;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public EglWindowSurface(EglCore eglCore, int width, int height) {
        this.eglCore = eglCore;
        int[] attribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        surface = EGL14.eglCreatePbufferSurface(eglCore.getDisplay(), eglCore.getConfig(), attribs, 0);
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(eglCore.getDisplay(), surface, surface, eglCore.getContext());
    }

    public void releaseSurface() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglCore.getDisplay(), surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
    }
}
