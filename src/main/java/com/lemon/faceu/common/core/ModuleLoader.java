/*
 * Records each module name once in a process-wide set. load returns true only on a name's first
 * call, and logs it then, so callers can gate one-time setup on it.
 */
package com.lemon.faceu.common.core;

import com.lemon.faceu.sdk.utils.Logger;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps which named app modules have been loaded; each loads once.
 */
public class ModuleLoader {
    /**
     * A LinkedHashSet keeps names in first-load order.
     */
    private static final Set<String> loaded = new LinkedHashSet<>();

    /**
     * Repeating a name leaves the set unchanged, returns false and logs nothing.
     */
    public static synchronized boolean load(String name) {
        boolean added = loaded.add(name);
        if (added) {
            Logger.i("ModuleLoader", "module loaded: %s", name);
        }
        return added;
    }

    public static synchronized boolean isLoaded(String name) {
        return loaded.contains(name);
    }
}
