/*
 * Extends the shared sticker form with the frame fields of an ImageStickerItem. The item given
 * through setEntry or setItem is cast and edited in place, then answered to the parent by
 * answerSticker. Showing fills the entry and sticker fields first, and saving writes the shared
 * fields through readSticker before the subclass fields.
 */
package com.lemon.faceu.editor.config;

import com.lemon.faceu.openglfilter.gpuimage.sticker.ImageStickerItem;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * Edits a face-anchored sticker ("D", ImageStickerItem): the shared sticker fields plus its
 * anchor points, alignment and scale points.
 */
public class ConfigFilterEditor extends ConfigEditor {

    @Override
    protected int getLayoutId() {
        return R.layout.layout_multi_section_dsd_config;
    }

    @Override
    void showData() {
        showEntry();
        showSticker();
        ImageStickerItem sticker = (ImageStickerItem) item;
        setText(R.id.et_index_list, ConfigArrays.intArrayToString(sticker.frameIndices));
        setText(R.id.et_align_x, sticker.frameRate);
        setText(R.id.et_align_y, sticker.loopCount);
        setText(R.id.et_scale_left_index, sticker.startFrame);
        setText(R.id.et_scale_right_index, sticker.endFrame);
        setText(R.id.et_scale_width, sticker.scaleWidth);
    }

    @Override
    void saveData() {
        readSticker();
        ImageStickerItem sticker = (ImageStickerItem) item;
        // Each integer field passes the sticker's current value to intOf as the fallback; the
        // index list has no fallback and takes whatever the field parses to.
        sticker.frameIndices = ConfigArrays.parseIntArray(text(R.id.et_index_list));
        sticker.frameRate = intOf(R.id.et_align_x, sticker.frameRate);
        sticker.loopCount = intOf(R.id.et_align_y, sticker.loopCount);
        sticker.startFrame = intOf(R.id.et_scale_left_index, sticker.startFrame);
        sticker.endFrame = intOf(R.id.et_scale_right_index, sticker.endFrame);
        sticker.scaleWidth = intOf(R.id.et_scale_width, sticker.scaleWidth);
        answerSticker();
    }
}
