package com.lemon.faceu.plugin.camera.grid;

/**
 * One preview layout of the grid panel: 0 full screen (9:16), 1 3:4, 2 1:1, 3 circle. The circle
 * layout is the split one: the picture is cut with a circular mask.
 */
public class GridInfo {
    public static final int TYPE_FULL = 0;
    public static final int TYPE_3_4 = 1;
    public static final int TYPE_1_1 = 2;
    public static final int TYPE_CIRCLE = 3;

    /**
     * This is the position in the panel, set from list order by GridItemProvider.
     */
    public final int index;
    public final int gridType;
    public final String name;
    /** Width over height of the preview. */
    public final float ratio;

    public GridInfo(int index, int gridType, String name, float ratio) {
        this.index = index;
        this.gridType = gridType;
        this.name = name;
        this.ratio = ratio;
    }

    /**
     * Only the circle layout counts as split.
     */
    public boolean isSplit() {
        return gridType == TYPE_CIRCLE;
    }
}
