/*
 * Keeps one shared map from event id to listeners. register and unregister change it under the
 * instance lock, while post copies the id's list under that lock and then calls each listener
 * outside it, so a listener may register, unregister or post again without breaking the loop.
 */
package com.lemon.faceu.sdk.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide event bus: listeners register under an event id and {@link #post} calls them on the
 * posting thread, in registration order.
 */
public class EventBus {
    private static final EventBus INSTANCE = new EventBus();

    private final Map<String, List<EventListener>> listeners = new HashMap<>();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public static EventBus getDefault() {
        return INSTANCE;
    }

    public synchronized void register(String id, EventListener listener) {
        List<EventListener> list = listeners.get(id);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(id, list);
        }
        // Listeners equal to one already in the list are skipped, so each listener runs at most
        // once per post.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void unregister(String id, EventListener listener) {
        List<EventListener> list = listeners.get(id);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * onEvent's result is ignored. An id with no list returns at once, and a list emptied by
     * unregister calls nobody.
     */
    public void post(Event event) {
        List<EventListener> copy;
        synchronized (this) {
            List<EventListener> list = listeners.get(event.id);
            if (list == null) {
                return;
            }
            copy = new ArrayList<>(list);
        }
        for (EventListener listener : copy) {
            listener.onEvent(event);
        }
    }

    /**
     * Runs the same post later, on the looper's thread.
     */
    public void postOnLooper(final Event event, Looper looper) {
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                post(event);
            }
        });
    }
}
