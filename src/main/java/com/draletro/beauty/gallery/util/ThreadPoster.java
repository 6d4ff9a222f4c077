package com.draletro.beauty.gallery.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public class ThreadPoster {
    private static final ThreadPoster INSTANCE = new ThreadPoster();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ThreadPoster getInstance() {
        return INSTANCE;
    }

    /** Runs at once when called on the main thread, else posts it there. */
    public void postToMain(Runnable runnable) {
        // On the main thread the runnable has finished before this returns; from another thread it
        // runs later, in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Always posted, even from the main thread, so it never runs inline.
     */
    public void postToMainDelayed(Runnable runnable, long delayMs) {
        mainHandler.postDelayed(runnable, delayMs);
    }
}
