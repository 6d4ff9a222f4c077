/*
 * Placement settings HandStickerFilter reads to size and position a sticker quad per detected
 * hand.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

public class HandStickerItem extends StickerItem {
    public String horizontalAnchor;
    public String verticalAnchor;
    public int scaleWidth;
    public float offsetX;
    public float offsetY;
    public float pivotX;
    public float pivotY;
}
