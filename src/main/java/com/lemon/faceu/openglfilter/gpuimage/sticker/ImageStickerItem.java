/*
 * Frame timing and scale settings for an image sticker; DynamicStickerGroup checks enabled against
 * performance level.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

public class ImageStickerItem extends StickerItem {
    public int loopCount;
    public int endFrame;
    public int startFrame;
    public int frameRate;
    public int scaleWidth;
    public boolean enabled = true;
    public int[] frameIndices;
}
