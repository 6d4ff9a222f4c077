/*
 * Process-wide singleton holding one ad flag, false until applyEnabled; volatile so a value set on
 * one thread is seen by all readers.
 */
package com.draletro.beauty.advertisement;

/**
 * Whether ads are shown, as the account setting says.
 */
public class AdManager {
    private static final AdManager INSTANCE = new AdManager();
    private volatile boolean enabled;

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void applyEnabled() {
        enabled = true;
    }

    public void applyDisabled() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
