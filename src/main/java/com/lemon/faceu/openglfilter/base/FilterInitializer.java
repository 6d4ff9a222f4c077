package com.lemon.faceu.openglfilter.base;

import android.content.Context;

/**
 * Holds the application context and the file configuration the filter framework was started with.
 */
public final class FilterInitializer {
    private static Context context;
    private static Object fileConfig;

    private FilterInitializer() {
    }

    public static void init(Context ctx, Object config) {
        // Only the application context is kept, so an activity passed in is not held past its
        // life. A null ctx clears the context.
        context = ctx == null ? null : ctx.getApplicationContext();
        fileConfig = config;
    }

    public static Context getContext() {
        return context;
    }

    public static Object getFileConfig() {
        return fileConfig;
    }
}
