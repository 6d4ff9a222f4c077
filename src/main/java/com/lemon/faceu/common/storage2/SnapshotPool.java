/*
 * Caches values by key and hands out copies: getFromPool returns cloneObject of the stored value,
 * while putToPool stores the caller's own object. Callers can change what they get back without
 * touching the cache. Listeners register with an event bit mask that grows over calls and shrinks
 * on removal. notifyListeners picks the matching listeners under the lock and calls them after
 * releasing it.
 */
package com.lemon.faceu.common.storage2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Key to object cache that returns copies, with listeners notified by event mask.
 */
public abstract class SnapshotPool<K, V> extends SnapshotPoolBase {
    public interface Listener<K> {
        void onChanged(int event, K key, Object payload);
    }

    private final Map<K, V> pool = new HashMap<>();
    /**
     * Each listener has one combined mask: adding 0b01 and then 0b10 leaves 0b11.
     */
    private final Map<Listener<K>, Integer> listeners = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized V getFromPool(K key) {
        V value = pool.get(key);
        // A missing key returns null without cloning; the cast is needed because cloneObject
        // returns Object.
        return value == null ? null : (V) cloneObject(value);
    }

    public synchronized void putToPool(K key, V value) {
        pool.put(key, value);
    }

    public synchronized void removeFromPool(K key) {
        pool.remove(key);
    }

    public void invalidate(K key) {
        removeFromPool(key);
    }

    public synchronized void addListener(int mask, Listener<K> listener) {
        Integer old = listeners.get(listener);
        listeners.put(listener, old == null ? mask : old | mask);
    }

    public synchronized void removeListener(int mask, Listener<K> listener) {
        Integer old = listeners.get(listener);
        if (old != null) {
            // Clears only the given bits: 0b11 minus 0b01 keeps the listener with 0b10, and a mask
            // of 0 removes it.
            int left = old & ~mask;
            if (left == 0) {
                listeners.remove(listener);
            } else {
                listeners.put(listener, left);
            }
        }
    }

    /**
     * Calls each listener whose mask has the event's bit (1 &lt;&lt; event).
     */
    public void notifyListeners(int event, K key, Object payload) {
        List<Listener<K>> targets = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Listener<K>, Integer> entry : listeners.entrySet()) {
                // Event n tests bit 1 << n, so a listener with mask 0b0101 hears events 0 and 2.
                if ((entry.getValue() & (1 << event)) != 0) {
                    targets.add(entry.getKey());
                }
            }
        }
        // Called outside the lock, so slow listeners do not block other threads on the pool. A
        // listener may also change registrations without disturbing this loop.
        for (Listener<K> listener : targets) {
            listener.onChanged(event, key, payload);
        }
    }
}
