/*
 * Inflates a three-option sheet and forwards each option's click to the one listener set by
 * setListener. While no listener is set, clicks are ignored, and the layout keeps no other state.
 */
package com.draletro.beauty.webjs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * Bottom sheet asking where a page's picture comes from: the camera, the gallery, or cancel.
 */
public class MenuChooseLayout extends LinearLayout {

    public interface MenuChooseListener {
        void onCancel();

        void onGallery();

        void onCamera();
    }

    private MenuChooseListener listener;

    public MenuChooseLayout(Context context) {
        this(context, null);
    }

    public MenuChooseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.web_panel_bg);
        // Being clickable makes the sheet consume touches that miss its options, so they do not
        // fall through to the page behind.
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.web_menu_choose_layout, this, true);
        // Each handler reads the listener field at click time, so a listener set or replaced later
        // takes effect on the next click.
        findViewById(R.id.tv_menu_camera).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCamera();
                }
            }
        });
        findViewById(R.id.tv_menu_gallery).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGallery();
                }
            }
        });
        findViewById(R.id.tv_menu_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    public void setListener(MenuChooseListener listener) {
        this.listener = listener;
    }
}
