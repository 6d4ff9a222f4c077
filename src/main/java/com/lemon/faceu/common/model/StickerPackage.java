package com.lemon.faceu.common.model;

/**
 * A downloaded sticker package and the two files it is kept in.
 */
public class StickerPackage {
    private final long id;
    private final String primaryPath;
    private final String secondaryPath;

    public StickerPackage(long id, String primaryPath, String secondaryPath) {
        this.id = id;
        this.primaryPath = primaryPath;
        this.secondaryPath = secondaryPath;
    }

    public long getId() {
        return id;
    }

    public String getPrimaryPath() {
        return primaryPath;
    }

    public String getSecondaryPath() {
        return secondaryPath;
    }
}
