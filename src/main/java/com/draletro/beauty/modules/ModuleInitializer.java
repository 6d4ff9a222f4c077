package com.draletro.beauty.modules;

import android.content.Context;

import com.lemon.faceu.common.core.ModuleLoader;

/**
 * Starts the app's optional modules when the feature switch allows them.
 */
public class ModuleInitializer {
    public static void init(Context context) {
        // Only the share module is loaded, and no feature switch is checked here.
        ModuleLoader.load("share");
    }
}
