package com.lemon.faceu.common.memory;

/**
 * How many buffers the filter memory pool may keep, sized from the heap the process gets.
 */
public class MemoryConfig {
    private static int poolSize = 4;

    public static void init() {
        long maxMb = Runtime.getRuntime().maxMemory() >> 20;
        poolSize = maxMb >= 512 ? 8 : maxMb >= 256 ? 6 : 4;
    }

    public static int getPoolConfig() {
        return poolSize;
    }
}
