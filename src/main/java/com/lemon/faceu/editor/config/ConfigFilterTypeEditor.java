/*
 * Edits a FlipStickerItem in place with the shared sticker form plus a two-button direction
 * choice. The choice is kept in the flipped field between showing and saving: the two buttons only
 * set it and repaint, and saveData copies it to the item after readSticker, then answers through
 * answerSticker.
 */
package com.lemon.faceu.editor.config;

import android.view.View;

import com.lemon.faceu.openglfilter.gpuimage.sticker.FlipStickerItem;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * Edits a full-screen sticker ("V", FlipStickerItem): the shared sticker fields plus which way up
 * it shows (tv_upward: flipped, shown top up; tv_downward: not flipped).
 */
public class ConfigFilterTypeEditor extends ConfigEditor {
    boolean flipped;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_multi_section_dsv_config;
    }

    @Override
    void showData() {
        showEntry();
        showSticker();
        flipped = ((FlipStickerItem) item).flipped;
        editorView.findViewById(R.id.tv_upward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipped = true;
                showDirection();
            }
        });
        editorView.findViewById(R.id.tv_downward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipped = false;
                showDirection();
            }
        });
        showDirection();
    }

    /**
     * The chosen button gets the opaque tint and the other a fully transparent background, so
     * exactly one is highlighted.
     */
    void showDirection() {
        editorView.findViewById(R.id.tv_upward).setBackgroundColor(flipped ? 0xFFCEF4E8 : 0x00000000);
        editorView.findViewById(R.id.tv_downward).setBackgroundColor(flipped ? 0x00000000 : 0xFFCEF4E8);
    }

    @Override
    void saveData() {
        readSticker();
        ((FlipStickerItem) item).flipped = flipped;
        answerSticker();
    }
}
