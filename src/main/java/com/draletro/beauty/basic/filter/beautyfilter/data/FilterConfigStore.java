package com.draletro.beauty.basic.filter.beautyfilter.data;

import com.lemon.faceu.common.effect.EffectInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Built-in choices of the beauty and makeup panel.
 */
public class FilterConfigStore {
    /** Makeups chosen before the user picks any: none. */
    private static final String DEFAULT_SELECTION = "";

    /**
     * Default strength per effect type (3 beauty, 4 face shape, 5 filter, 6 lipstick, 7 blush,
     * 8 eyebrow, 9 contour, 10 eye shadow, 11 eyeliner, 12 hair colour, 15 style, 18 whitening).
     */
    private static final Map<Integer, Integer> TYPE_DEFAULTS;

    static {
        Map<Integer, Integer> defaults = new HashMap<>();
        defaults.put(3, 50);
        defaults.put(4, 50);
        defaults.put(5, 80);
        defaults.put(6, 60);
        defaults.put(7, 60);
        defaults.put(8, 60);
        defaults.put(9, 60);
        defaults.put(10, 60);
        defaults.put(11, 60);
        defaults.put(12, 60);
        defaults.put(15, 80);
        defaults.put(18, 50);
        // Read-only, so callers can look up defaults, but a put throws
        // UnsupportedOperationException.
        TYPE_DEFAULTS = Collections.unmodifiableMap(defaults);
    }

    /**
     * The ";"-joined ids of the makeups selected by default.
     */
    public static String getDefaultSelection() {
        return DEFAULT_SELECTION;
    }

    /**
     * Types missing from the map, such as 13 or 16, have no default here, and a lookup for them
     * gives null.
     */
    public static Map<Integer, Integer> getTypeDefaults() {
        return TYPE_DEFAULTS;
    }

    public static FilterInfo toFilterInfo(EffectInfo info) {
        // Wraps the given EffectInfo without copying it, so later changes to it show through the
        // FilterInfo.
        return new FilterInfo(info);
    }
}
