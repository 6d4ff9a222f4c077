package com.lemon.faceu.common.core;

import com.lemon.app.display.AppLifecycleTracker;

import io.reactivex.functions.Consumer;

/**
 * Tells its listener when the app comes to the foreground (its first activity starts) and goes to
 * the background (its last activity stops).
 */
public class ForegroundMonitor {
    public interface Listener {
        void onForeground();

        void onBackground();
    }

    /**
     * Built during class initialisation, so the subscription below starts on first use of the
     * class and is never disposed.
     */
    private static final ForegroundMonitor INSTANCE = new ForegroundMonitor();
    private volatile Listener listener;

    private ForegroundMonitor() {
        AppLifecycleTracker.INSTANCE.getForegroundState().subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean foreground) {
                // Reads the volatile field once, so a setListener call between the null check and
                // the call cannot leave target null.
                Listener target = listener;
                if (target == null) {
                    // Changes that arrive while no listener is set are dropped; nothing is
                    // replayed to a listener set later.
                    return;
                }
                if (foreground) {
                    target.onForeground();
                } else {
                    target.onBackground();
                }
            }
        });
    }

    public static ForegroundMonitor getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
