package com.lemon.faceu.common.model;

/**
 * A stored sticker: its id, type (0 plain) and version.
 */
public class StickerInfo {
    private final long id;
    private final int type;
    private final int version;

    public StickerInfo(long id, int type, int version) {
        this.id = id;
        this.type = type;
        this.version = version;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }
}
