/*
 * Keeps app-wide tips until some listener accepts them. notify appends a tip and immediately runs
 * dispatchPending, which offers every pending tip to every registered listener. Only tips that no
 * listener returned true for are kept. All public methods synchronize on the notifier, so
 * listeners are called while its lock is held. addListener does not dispatch by itself; a caller
 * must call dispatchPending to retry tips left over.
 */
package com.lemon.faceu.common.notify;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide tips: delivered to the registered listeners, or queued while none takes them and handed
 * out on {@link #dispatchPending()}.
 */
public class TipsNotifier {
    public interface NotifyListener {
        /**
         * Returns true when the listener took the tip; if every listener returns false, the tip
         * stays pending.
         */
        boolean onNotify(String msg, int bgColor, int showTime, int icon);
    }

    private static class Tip {
        final String msg;
        final int bgColor;
        final int showTime;
        final int icon;

        Tip(String msg, int bgColor, int showTime, int icon) {
            this.msg = msg;
            this.bgColor = bgColor;
            this.showTime = showTime;
            this.icon = icon;
        }
    }

    private final List<NotifyListener> listeners = new ArrayList<>();
    private final List<Tip> pending = new ArrayList<>();

    public synchronized void addListener(NotifyListener listener) {
        // Duplicates are ignored, so one listener is never offered the same tip twice in a pass.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(NotifyListener listener) {
        listeners.remove(listener);
    }

    public synchronized void notify(String msg, int bgColor, int showTime, int icon) {
        pending.add(new Tip(msg, bgColor, showTime, icon));
        dispatchPending();
    }

    /**
     * Hands each queued tip to the listeners; a tip no listener takes stays queued.
     */
    public synchronized void dispatchPending() {
        List<Tip> left = new ArrayList<>();
        for (Tip tip : pending) {
            boolean taken = false;
            // Iterating a copy lets a listener add or remove listeners from its callback without a
            // ConcurrentModificationException. The |= offers the tip to every listener even after
            // one accepted, so with A false and B true the tip is taken and dropped.
            for (NotifyListener listener : new ArrayList<>(listeners)) {
                taken |= listener.onNotify(tip.msg, tip.bgColor, tip.showTime, tip.icon);
            }
            if (!taken) {
                left.add(tip);
            }
        }
        // Pending is rebuilt after the loop instead of being changed while it is iterated.
        pending.clear();
        pending.addAll(left);
    }
}
