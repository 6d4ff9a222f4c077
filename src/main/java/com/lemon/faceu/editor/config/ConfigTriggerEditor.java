/*
 * Edits a FaceStickerItem in place. The shared sticker fields go through showSticker and
 * readSticker, followed by screen placement, offsets, pivot, scale and the hidden screen ratios,
 * and the result is answered through answerSticker. Each radio group maps buttons to values by
 * index through the parallel arrays below, and the numeric fields fall back to the current value
 * when empty or not a number.
 */
package com.lemon.faceu.editor.config;

import com.lemon.faceu.openglfilter.gpuimage.sticker.FaceStickerItem;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.ArrayList;

/**
 * Edits a screen-relative sticker ("A", FaceStickerItem): the shared sticker fields plus its
 * position on screen, offsets, pivot, scale and the screen ratios it hides on.
 */
public class ConfigTriggerEditor extends ConfigEditor {
    static final int[] HORI_BUTTONS = {R.id.rb_screen_left, R.id.rb_screen_right, R.id.rb_screen_center,
            R.id.rb_screen_hori_stretch};
    static final int[] HORI_VALUES = {1, 2, 3, 7};
    /**
     * Stretch is 7 on both axes, the only value the two groups share.
     */
    static final int[] VERTI_BUTTONS = {R.id.rb_screen_top, R.id.rb_screen_bottom, R.id.rb_screen_middle,
            R.id.rb_screen_veri_stretch};
    static final int[] VERTI_VALUES = {4, 5, 6, 7};
    static final int[] SCALE_BUTTONS = {R.id.rg_scale_ref_width, R.id.rg_scale_ref_height};
    static final int[] SCALE_VALUES = {1, 2};
    static final int[] RATIO_BOXES = {R.id.cb_hide_f11, R.id.cb_hide_f43, R.id.cb_hide_f169};
    /**
     * Parallel to RATIO_BOXES: the box at index i stands for the ratio name at index i.
     */
    static final String[] RATIO_NAMES = {"F11", "F43", "F169"};

    @Override
    protected int getLayoutId() {
        return R.layout.layout_multi_section_dsr_config;
    }

    @Override
    void showData() {
        showEntry();
        showSticker();
        FaceStickerItem sticker = (FaceStickerItem) item;
        checkValue(HORI_BUTTONS, HORI_VALUES, sticker.horizontalMode);
        checkValue(VERTI_BUTTONS, VERTI_VALUES, sticker.verticalMode);
        setText(R.id.et_hori_offset, sticker.offsetX);
        setText(R.id.et_verit_offset, sticker.offsetY);
        setText(R.id.et_poirtX, sticker.pivotX);
        setText(R.id.et_poirtY, sticker.pivotY);
        checkValue(SCALE_BUTTONS, SCALE_VALUES, sticker.scaleMode);
        setText(R.id.et_scale_ratio, sticker.scale);
        for (int i = 0; i < RATIO_BOXES.length; i++) {
            // A box is checked when the sticker's hiddenRatios contains its name; a null list
            // leaves all three boxes unchecked.
            setChecked(RATIO_BOXES[i], sticker.hiddenRatios != null && sticker.hiddenRatios.contains(RATIO_NAMES[i]));
        }
    }

    @Override
    void saveData() {
        readSticker();
        FaceStickerItem sticker = (FaceStickerItem) item;
        sticker.horizontalMode = checkedValue(HORI_BUTTONS, HORI_VALUES, sticker.horizontalMode);
        sticker.verticalMode = checkedValue(VERTI_BUTTONS, VERTI_VALUES, sticker.verticalMode);
        sticker.offsetX = floatOf(R.id.et_hori_offset, sticker.offsetX);
        sticker.offsetY = floatOf(R.id.et_verit_offset, sticker.offsetY);
        sticker.pivotX = floatOf(R.id.et_poirtX, sticker.pivotX);
        sticker.pivotY = floatOf(R.id.et_poirtY, sticker.pivotY);
        sticker.scaleMode = checkedValue(SCALE_BUTTONS, SCALE_VALUES, sticker.scaleMode);
        sticker.scale = floatOf(R.id.et_scale_ratio, sticker.scale);
        // The list is rebuilt from the three boxes, so any other name in the old list is dropped,
        // and with no box checked it is empty rather than null.
        sticker.hiddenRatios = new ArrayList<>();
        for (int i = 0; i < RATIO_BOXES.length; i++) {
            if (isChecked(RATIO_BOXES[i], false)) {
                sticker.hiddenRatios.add(RATIO_NAMES[i]);
            }
        }
        answerSticker();
    }
}
