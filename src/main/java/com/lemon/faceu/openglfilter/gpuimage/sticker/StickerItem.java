/*
 * Fields common to all sticker items; filters read width and height as pixel size, and
 * HandStickerFilter matches type to gestures.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

public class StickerItem {
    public int id;
    public String title;
    public String description;
    public String iconPath;
    public int type;
    public String name;
    public int height;
    public int width;
    public int layer;
    public int duration;
    public boolean loop;
    public boolean mirrored;
    public boolean dynamic;
}
