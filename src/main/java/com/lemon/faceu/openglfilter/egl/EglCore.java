/*
 * Sets up EGL14 on the default display. The constructor initializes the display, tries a GLES3
 * context when FLAG_TRY_GLES3 is set, falls back to GLES2, and keeps the chosen config for later
 * surfaces. If display setup fails, the display stays EGL_NO_DISPLAY, so makeCurrent,
 * releaseSurface and release do nothing and swapBuffers returns false. Surfaces come from
 * createOffscreenSurface, are bound with makeCurrent and are freed with releaseSurface.
 */
package com.lemon.faceu.openglfilter.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import com.lemon.faceu.sdk.utils.Logger;

/**
 * An EGL display and context (GLES 2, or GLES 3 with {@link #FLAG_TRY_GLES3}), optionally sharing
 * textures with another context.
 */
public class EglCore {
    private static final String TAG = "EglCore";
    public static final int FLAG_RECORDABLE = 0x01;
    public static final int FLAG_TRY_GLES3 = 0x02;
    /**
     * This attribute is written into the config request only when FLAG_RECORDABLE is set.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;
    /**
     * Stays -1 when no context could be made; otherwise it is 2 or 3.
     */
    private int glVersion = -1;

    public EglCore(EGLContext sharedContext, int flags) {
        if (sharedContext == null) {
            // A null shared context means no sharing.
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version goes to version[0] and the minor to version[1].
        if (eglDisplay == null || !EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            Logger.e(TAG, "unable to initialize EGL14");
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            return;
        }
        if ((flags & FLAG_TRY_GLES3) != 0) {
            EGLConfig config = getConfig(flags, 3);
            if (config != null) {
                EGLContext context = EGL14.eglCreateContext(eglDisplay, config, sharedContext,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
                // The GLES3 context is kept only if it is real and raised no EGL error; otherwise
                // eglContext stays EGL_NO_CONTEXT and the GLES2 attempt below runs.
                if (context != null && context != EGL14.EGL_NO_CONTEXT && EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                    eglConfig = config;
                    eglContext = context;
                    glVersion = 3;
                }
            }
        }
        // Also the only path taken when FLAG_TRY_GLES3 is not set.
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            EGLConfig config = getConfig(flags, 2);
            if (config != null) {
                EGLContext context = EGL14.eglCreateContext(eglDisplay, config, sharedContext,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                if (context != null) {
                    eglConfig = config;
                    eglContext = context;
                    glVersion = 2;
                }
            }
        }
    }

    private EGLConfig getConfig(int flags, int version) {
        // Asks for configs that can render the requested GLES version.
        int renderableType = version >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_NONE, 0,
                EGL14.EGL_NONE
        };
        if ((flags & FLAG_RECORDABLE) != 0) {
            // This overwrites the spare EGL_NONE, 0 pair and keeps the final EGL_NONE terminator.
            // Without the flag, the list ends at the first EGL_NONE and the spare pair is ignored.
            attribList[attribList.length - 3] = EGL_RECORDABLE_ANDROID;
            attribList[attribList.length - 2] = 1;
        }
        // Asks for at most one matching config and uses the first one EGL returns.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            Logger.w(TAG, "unable to find RGB8888 / %d EGLConfig", version);
            return null;
        }
        return configs[0];
    }

    public int getGlVersion() {
        return glVersion;
    }

    public EGLContext getContext() {
        return eglContext;
    }

    public EGLSurface createOffscreenSurface(int width, int height) {
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        // Uses the constructor's config so the surface is compatible with the context.
        return EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttribs, 0);
    }

    public void makeCurrent(EGLSurface surface) {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        // A failure is only logged; the caller carries on with whatever was current before.
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
            Logger.e(TAG, "eglMakeCurrent failed");
        }
    }

    public void makeNothingCurrent() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
    }

    public boolean swapBuffers(EGLSurface surface) {
        // Short-circuits to false without calling EGL when the display never initialized.
        return eglDisplay != EGL14.EGL_NO_DISPLAY && EGL14.eglSwapBuffers(eglDisplay, surface);
    }

    public void releaseSurface(EGLSurface surface) {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY && surface != null) {
            EGL14.eglDestroySurface(eglDisplay, surface);
        }
    }

    public void release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the context from this thread before destroying it, then releases the
            // thread's EGL state and terminates the display.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        // Reset even when nothing was set up, so a second release and any later calls are no-ops.
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglConfig = null;
    }
}
