package com.lemon.faceu.openglfilter.gpuimage.sticker;

import java.util.ArrayList;

/**
 * Pivots default to the centre; mode 7 placement overwrites them.
 */
public class FaceStickerItem extends StickerItem {
    // 1: scale gives the width, 2: scale gives the height, otherwise source size
    public int scaleMode;
    public int horizontalMode;
    public int verticalMode;
    public float scale;
    public float offsetX;
    public float offsetY;
    public float pivotX = 0.5f;
    public float pivotY = 0.5f;
    // aspect ratio tags (F199, F169, F43, F11) for which the sticker is hidden
    public ArrayList<String> hiddenRatios;
}
