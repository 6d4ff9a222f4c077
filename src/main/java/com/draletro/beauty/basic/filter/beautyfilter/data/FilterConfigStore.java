package com.draletro.beauty.basic.filter.beautyfilter.data;

/**
 * Built-in choices of the beauty and makeup panel.
 */
public class FilterConfigStore {
    /** Makeups chosen before the user picks any: none. */
    private static final String DEFAULT_SELECTION = "";

    /**
     * The ";"-joined ids of the makeups selected by default.
     */
    public static String getDefaultSelection() {
        return DEFAULT_SELECTION;
    }
}
