package com.lemon.faceu.plugin.camera.grid;

/**
 * Holds the preview layout the user picked in the grid panel.
 */
public final class GridManager {
    private static final GridManager INSTANCE = new GridManager();

    /**
     * The layout starts as full screen. volatile makes a layout set on one thread visible to
     * readers on another.
     */
    private volatile GridInfo currentGrid = GridItemProvider.findByType(GridInfo.TYPE_FULL);

    public static GridManager getInstance() {
        return INSTANCE;
    }

    public GridInfo getCurrentGrid() {
        return currentGrid;
    }

    public void setCurrentGrid(GridInfo grid) {
        currentGrid = grid;
    }

    /** Selects the layout of the given type; an unknown type keeps the current one. */
    public void setGridType(int gridType) {
        GridInfo grid = GridItemProvider.findByType(gridType);
        if (grid != null) {
            currentGrid = grid;
        }
    }
}
