package com.lemon.faceu.common.feature;

/**
 * Build-time feature switches.
 */
public class FeatureSwitch {
    /** Whether the optional app modules are initialised at start. */
    public static boolean moduleEnabled = true;

    public static boolean isModuleEnabled() {
        return moduleEnabled;
    }
}
