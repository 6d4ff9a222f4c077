package com.lemon.faceu.openglfilter.gpuimage.sticker;

import java.util.ArrayList;
import java.util.List;

/**
 * A sticker list effect ("itemList" params): its items, audio, tips and face count.
 */
public class FilterParams {
    public String audio = "";
    public boolean looping;
    public String tips = "";
    /**
     * The face count stays 5 unless the effect's params set another.
     */
    public int count = 5;
    public List<StickerItem> itemList = new ArrayList<>();
}
