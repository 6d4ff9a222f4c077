package com.lemon.faceu.openglfilter.debug;

/**
 * Debug switches of the effect framework and the effect editor.
 */
public final class DebugFlags {
    /** Reads readback pixels through a GraphicBuffer wrapped by reflection. */
    public static boolean USE_GRAPHIC_BUFFER_REFLECTION = false;
    /** Writes a sticker group's item list back to its folder on every frame. */
    public static boolean dumpStickerParams = false;
    /** A state machine that names an unknown section is an error instead of being skipped. */
    public static boolean strictStateMachine = false;
    /** Also runs the pre-draw hook of the groups added to a FilterGroup, not only of their leaves. */
    public static boolean showAddedFilters = false;
    /** Name of the filter the effect editor has selected, or null. */
    public static volatile String defaultFilterName = null;

    /**
     * Only static members; never instantiated.
     */
    private DebugFlags() {
    }

    /**
     * A null name clears the selection. The field is volatile, so the GL thread sees the change
     * without a lock.
     */
    public static void setSelectedFilter(String name) {
        defaultFilterName = name;
    }
}
