package com.lemon.faceu.openglfilter.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * A pbuffer surface of a fixed size on an {@link EglCore}, for drawing off screen.
 */
public class OffscreenRenderer {
    private EglCore eglCore;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private final int width;
    private final int height;

    public OffscreenRenderer(EglCore eglCore, int width, int height) {
        this.eglCore = eglCore;
        this.width = width;
        this.height = height;
        createSurface();
    }

    private void createSurface() {
        // A surface is made only when none is held. If releaseSurface was not called first,
        // setEglCore keeps the old core's surface.
        if (surface == EGL14.EGL_NO_SURFACE || surface == null) {
            surface = eglCore.createOffscreenSurface(width, height);
        }
    }

    /** Moves the surface to another core; call after releaseSurface on the old one. */
    public void setEglCore(EglCore eglCore) {
        this.eglCore = eglCore;
        createSurface();
    }

    public void makeCurrent() {
        eglCore.makeCurrent(surface);
    }

    public boolean swapBuffers() {
        return eglCore.swapBuffers(surface);
    }

    public void releaseSurface() {
        eglCore.releaseSurface(surface);
        // Reset so that the next setEglCore creates a fresh surface.
        surface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Frees only the surface. The EglCore belongs to the caller and stays alive.
     */
    public void release() {
        releaseSurface();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
