package com.lemon.faceu.openglfilter.base;

/**
 * Holds the memory pool configuration the filter framework was started with.
 */
public final class FilterMemoryManager {
    private static Object poolConfig;

    private FilterMemoryManager() {
    }

    public static void init(Object config) {
        // A later init replaces the earlier config.
        poolConfig = config;
    }

    public static Object getPoolConfig() {
        return poolConfig;
    }
}
