/*
 * Sticker item whose flipped flag moves FlipStickerFilter's band to the other edge.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

public class FlipStickerItem extends StickerItem {
    public boolean flipped;
}
