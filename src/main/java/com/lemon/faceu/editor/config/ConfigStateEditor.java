package com.lemon.faceu.editor.config;

import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * Edits an atmosphere sticker ("C", PlainStickerItem), which has only the shared sticker fields.
 */
public class ConfigStateEditor extends ConfigEditor {

    @Override
    protected int getLayoutId() {
        return R.layout.layout_multi_section_dsc_config;
    }

    @Override
    void showData() {
        showEntry();
        showSticker();
    }

    @Override
    void saveData() {
        // This sticker has only the shared fields: read them into item, then answer the parent.
        readSticker();
        answerSticker();
    }
}
