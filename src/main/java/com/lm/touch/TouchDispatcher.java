/*
 * One process-wide instance forwards each touch to every registered listener, in registration
 * order.
 */
package com.lm.touch;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands touches reported by the effect engine (screen coordinates) to the registered listeners.
 */
public class TouchDispatcher {
    public interface TouchListener {
        void onTouch(float x, float y);
    }

    private static final TouchDispatcher INSTANCE = new TouchDispatcher();

    /**
     * dispatchTouch iterates a snapshot, so a listener may add or remove listeners inside onTouch;
     * such changes apply from the next touch.
     */
    private final CopyOnWriteArrayList<TouchListener> listeners = new CopyOnWriteArrayList<>();

    public static TouchDispatcher getInstance() {
        return INSTANCE;
    }

    public void addListener(TouchListener listener) {
        // Null and duplicate listeners (by equals) are ignored, so each listener is called once
        // per touch.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TouchListener listener) {
        listeners.remove(listener);
    }

    public void dispatchTouch(float x, float y) {
        for (TouchListener listener : listeners) {
            listener.onTouch(x, y);
        }
    }
}
