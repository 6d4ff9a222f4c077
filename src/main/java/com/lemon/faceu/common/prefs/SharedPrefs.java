/*
 * Lazily creates one process-wide wrapper around the private "beauty_prefs" SharedPreferences file
 * and reads strings from it.
 */
package com.lemon.faceu.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's plain SharedPreferences, usable before the core and its databases exist.
 */
public class SharedPrefs {
    private static SharedPrefs instance;
    private final SharedPreferences prefs;

    private SharedPrefs(Context context) {
        prefs = context.getSharedPreferences("beauty_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized SharedPrefs getInstance(Context context) {
        if (instance == null) {
            // Prefers the application context so the singleton does not keep an Activity; the
            // passed context is used only when that is null. Later calls ignore their argument.
            instance = new SharedPrefs(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }
}
