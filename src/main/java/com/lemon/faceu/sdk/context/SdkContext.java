package com.lemon.faceu.sdk.context;

import android.content.Context;

/**
 * The application context for the sdk's own helpers.
 */
public class SdkContext {
    private static Context context;

    public static void init(Context ctx) {
        // Holds the application context so a passed activity is not kept alive; falls back to ctx
        // when there is none.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /**
     * Null until init runs.
     */
    public static Context getContext() {
        return context;
    }
}
