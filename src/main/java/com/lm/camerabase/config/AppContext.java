package com.lm.camerabase.config;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera layer process state: the application context (set by CameraBase.init), whether the app
 * is in the background, and runtime switches the image providers read.
 */
public class AppContext {
    private static final AppContext INSTANCE = new AppContext();

    /** True while the app is in the background; the camera thread then refuses calls. */
    public static volatile boolean inBackground = false;

    /**
     * Volatile so a context set on one thread is seen by the others.
     */
    private volatile Context context;

    /** Skip face detection when no frame could be rendered for it. */
    public volatile boolean skipIdleDetect = false;

    /** Copy preview callbacks into a pool so camera buffers go back at once. */
    public final AtomicBoolean usePreviewCbBufPool = new AtomicBoolean(false);

    public static AppContext getInstance() {
        return INSTANCE;
    }

    public static Context getContext() {
        return INSTANCE.context;
    }

    public void setContext(Context context) {
        // Keeps the application context when there is one, so a passed Activity is not held for
        // the process lifetime. Null clears the context.
        this.context = context == null ? null
                : (context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
