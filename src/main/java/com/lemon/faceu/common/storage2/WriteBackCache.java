package com.lemon.faceu.common.storage2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory map in front of a store. Reads are served from the map; writes are queued and handed to
 * the Writer in one batch on the looper once more than maxPending are queued, or on flush.
 */
public class WriteBackCache<K, V> {
    public interface Writer<K, V> {
        boolean preWrite();

        void write(WriteBackCache<K, V> cache, Event<K, V> event);

        void postWrite();
    }

    public static class Event<K, V> {
        /** 1 upsert, 2 delete. */
        public int opType;
        public K key;
        public V values;

        Event(int opType, K key, V values) {
            this.opType = opType;
            this.key = key;
            this.values = values;
        }
    }

    private final Writer<K, V> writer;
    private final Handler handler;
    private final int maxPending;
    private final Map<K, V> values = new HashMap<>();
    private final List<Event<K, V>> pending = new ArrayList<>();

    public WriteBackCache(Writer<K, V> writer, Looper looper, int maxPending) {
        this.writer = writer;
        this.handler = new Handler(looper);
        this.maxPending = maxPending;
    }

    public synchronized V get(K key) {
        return values.get(key);
    }

    public void put(K key, V value) {
        boolean full;
        synchronized (this) {
            values.put(key, value);
            // A null value queues a delete (2). The key stays in the map with a null value, so get
            // returns null for it.
            pending.add(new Event<>(value == null ? 2 : 1, key, value));
            // The flush starts above maxPending, not at it: with maxPending 10 the eleventh queued
            // put asks for it.
            full = pending.size() > maxPending;
        }
        // Requested after leaving the lock. With sync false the writer runs later on the looper,
        // never inside put.
        if (full) {
            flush(false);
        }
    }

    /**
     * Writes the queued events; synchronously when sync is true, else later on the looper.
     */
    public void flush(boolean sync) {
        if (sync) {
            writePending();
        } else {
            // Several posts can be queued before one runs; the later ones find the queue empty and
            // return.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    writePending();
                }
            });
        }
    }

    private void writePending() {
        List<Event<K, V>> batch;
        synchronized (this) {
            if (pending.isEmpty()) {
                return;
            }
            // Copying and clearing under the lock lets puts go on during the write; they land in
            // the next batch.
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        // Locking on the writer keeps a sync flush and a looper flush from interleaving batches;
        // within a batch events reach the writer in put order.
        synchronized (writer) {
            writer.preWrite();
            for (Event<K, V> event : batch) {
                writer.write(this, event);
            }
            writer.postWrite();
        }
    }
}
