package com.lemon.faceu.plugin.camera.misc;

/**
 * One camera effect selection (a colour filter, a beauty or reshape item, a sticker): what it is,
 * where its files are and the shaders and resources read from them.
 */
public class CameraParams {
    public boolean enabled = true;
    /** 1 filter, 2 beauty, 3 shape, ... */
    public int category;
    public int subType;
    public int type;
    /**
     * This stays -1 until a detail type is set.
     */
    public int detailType = -1;
    public int filterId;
    public int sourceId;
    public int filterIndex;
    public int itemIndex;
    public long effectId;
    /** Effect kind for reporting: 1 filter, 2 beauty, 3 shape. */
    public int effectType;
    public float strength;

    /** Folder of the effect's files. */
    public String dirPath;
    public String resPath;
    /**
     * This is empty rather than null by default.
     */
    public String[] resUrls = new String[0];
    public String vertexShader;
    public String fragmentShader;

    public CameraParams() {
    }

    /** A copy of {@code other}. */
    public CameraParams(CameraParams other) {
        // A null source copies nothing and leaves the defaults.
        if (other == null) {
            return;
        }
        enabled = other.enabled;
        category = other.category;
        subType = other.subType;
        type = other.type;
        detailType = other.detailType;
        filterId = other.filterId;
        sourceId = other.sourceId;
        filterIndex = other.filterIndex;
        itemIndex = other.itemIndex;
        effectId = other.effectId;
        effectType = other.effectType;
        strength = other.strength;
        dirPath = other.dirPath;
        resPath = other.resPath;
        // The array is shared, not copied, so changing an element affects both objects.
        resUrls = other.resUrls;
        vertexShader = other.vertexShader;
        fragmentShader = other.fragmentShader;
    }
}
