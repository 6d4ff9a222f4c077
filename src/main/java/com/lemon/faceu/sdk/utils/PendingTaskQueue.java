/*
 * runAll empties the list before running its copy. Tasks enqueued meanwhile wait for the next
 * runAll, and if one task throws, the rest of the copy is lost.
 */
package com.lemon.faceu.sdk.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tasks kept until {@link #runAll()} runs them in order.
 */
public class PendingTaskQueue {
    private final List<Runnable> tasks = new ArrayList<>();

    public void enqueue(Runnable task) {
        tasks.add(task);
    }

    public void runAll() {
        List<Runnable> copy = new ArrayList<>(tasks);
        tasks.clear();
        for (Runnable task : copy) {
            task.run();
        }
    }
}
