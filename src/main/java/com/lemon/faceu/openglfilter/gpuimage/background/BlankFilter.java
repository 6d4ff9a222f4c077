package com.lemon.faceu.openglfilter.gpuimage.background;

import com.lemon.faceu.openglfilter.gpuimage.sticker.StickerItem;

/**
 * The "B" sticker: the background segmentation layer. Its presence makes an effect ask for
 * background segmentation ("seg_background").
 */
public class BlankFilter extends StickerItem {
}
