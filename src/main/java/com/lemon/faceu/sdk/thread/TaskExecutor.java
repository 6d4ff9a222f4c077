/*
 * Wraps each task so it runs under its name on a four-thread pool, and keys the pool's Future by
 * the task so remove can find it. The wrapper drops that entry itself when the task ends, even by
 * throwing.
 */
package com.lemon.faceu.sdk.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

/**
 * Runs named background tasks on a shared pool; a task not yet started can be removed.
 */
public class TaskExecutor {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    private static final Map<Runnable, Future<?>> futures = new ConcurrentHashMap<>();

    public static void execute(final Runnable task, final String name) {
        futures.put(task, POOL.submit(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(name);
                try {
                    task.run();
                } finally {
                    futures.remove(task);
                }
            }
        }));
    }

    public static void remove(Runnable task) {
        Future<?> future = futures.remove(task);
        if (future != null) {
            // Passing false lets a task that is already running finish; only one still waiting in
            // the queue is skipped.
            future.cancel(false);
        }
    }
}
