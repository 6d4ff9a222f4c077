/*
 * A singleton that passes each recorded event to its listeners in registration order,
 * synchronously, on the caller's thread. The copy-on-write list lets listeners be added or removed
 * during a dispatch without breaking it; the running loop keeps the snapshot it started with.
 */
package com.lm.camerabase.stats;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands camera performance events to the registered listeners, on the thread that records them.
 */
public class StatsRecorder {
    private static final StatsRecorder INSTANCE = new StatsRecorder();

    private final CopyOnWriteArrayList<StatsEventListener> listeners = new CopyOnWriteArrayList<>();

    public static StatsRecorder getInstance() {
        return INSTANCE;
    }

    public StatsRecorder getRecorder() {
        return this;
    }

    public void register(StatsEventListener listener) {
        // Ignores null, and any listener equal to one already registered.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(StatsEventListener listener) {
        listeners.remove(listener);
    }

    public void record(StatsEvent event) {
        if (event == null) {
            return;
        }
        for (StatsEventListener listener : listeners) {
            // An exception from one listener stops the loop, and later listeners miss the event.
            listener.onEvent(event);
        }
    }
}
