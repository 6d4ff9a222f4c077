/*
 * Holds the processor count and the maximum heap size in bytes, read from Runtime when init runs;
 * both getters return 0 until init has been called.
 */
package com.lemon.faceu.common.runtime;

/**
 * Facts about the running process, read once at start.
 */
public class RuntimeConfig {
    private static final RuntimeConfig INSTANCE = new RuntimeConfig();
    private int processorCount;
    private long maxMemory;

    public static RuntimeConfig getInstance() {
        return INSTANCE;
    }

    public void init() {
        processorCount = Runtime.getRuntime().availableProcessors();
        maxMemory = Runtime.getRuntime().maxMemory();
    }

    public int getProcessorCount() {
        return processorCount;
    }

    public long getMaxMemory() {
        return maxMemory;
    }
}
