package com.lemon.faceu.plugin.camera.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * The layouts offered by the grid panel, in panel order.
 */
public final class GridItemProvider {
    private GridItemProvider() {
    }

    /** The full-screen, 3:4 and 1:1 layouts, and the circle one when {@code withSplit}. */
    public static List<GridInfo> getGridItems(boolean withSplit) {
        List<GridInfo> items = new ArrayList<>();
        // index is taken from the list size, so it always equals the entry's position; reordering
        // these adds renumbers the layouts.
        items.add(new GridInfo(items.size(), GridInfo.TYPE_FULL, "9:16", 9f / 16f));
        items.add(new GridInfo(items.size(), GridInfo.TYPE_3_4, "3:4", 3f / 4f));
        items.add(new GridInfo(items.size(), GridInfo.TYPE_1_1, "1:1", 1f));
        if (withSplit) {
            items.add(new GridInfo(items.size(), GridInfo.TYPE_CIRCLE, "circle", 1f));
        }
        return items;
    }

    /** The layout of the given type, or null. */
    public static GridInfo findByType(int gridType) {
        // This searches the list including the circle, so every type is found even when the panel
        // hides it. Each call builds new GridInfo objects.
        for (GridInfo info : getGridItems(true)) {
            if (info.gridType == gridType) {
                return info;
            }
        }
        return null;
    }
}
