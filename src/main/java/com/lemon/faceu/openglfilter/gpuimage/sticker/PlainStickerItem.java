/*
 * Sticker item that adds no fields to StickerItem.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

public class PlainStickerItem extends StickerItem {}
