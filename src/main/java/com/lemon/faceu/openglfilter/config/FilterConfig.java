package com.lemon.faceu.openglfilter.config;

/**
 * Process-wide switches and constants of the GL filter framework.
 */
public final class FilterConfig {
    /** Full-screen triangle strip (x, y per vertex). */
    public static final float[] VERTEX_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static boolean DEBUG = false;
    /**
     * Volatile, so a change made on any thread is seen by the GL thread without a lock. DEBUG is
     * not volatile.
     */
    public static volatile boolean logEnabled = false;
    public static volatile boolean verboseEnabled = false;

    private FilterConfig() {
    }
}
