package com.lemon.faceu.sdk.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its callback on a looper after a delay and then every period until stopped.
 */
public class LooperTimer {

    public interface Callback {
        void onTick();
    }

    private final Handler handler;
    private final Callback callback;
    private long period;
    private boolean running = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick already queued when stopTimer ran finds running false and does nothing.
            if (!running) {
                return;
            }
            if (period > 0) {
                // The next tick is scheduled before the callback, so a callback that calls
                // stopTimer still cancels it.
                handler.postDelayed(this, period);
            } else {
                // A period of 0 or less means a single tick, after which isStopped is true.
                running = false;
            }
            callback.onTick();
        }
    };

    public LooperTimer(Looper looper, Callback callback) {
        this.handler = new Handler(looper);
        this.callback = callback;
    }

    /** Restarts the timer: first tick after delay ms, then every period ms (once if period <= 0). */
    public void startTimer(long delay, long period) {
        // Clears any pending tick so a restart never leaves two chains running.
        stopTimer();
        this.period = period;
        running = true;
        handler.postDelayed(tick, delay);
    }

    public void stopTimer() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public boolean isStopped() {
        return !running;
    }
}
