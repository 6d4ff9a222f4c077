/*
 * Inflates a title bar layout into itself and forwards clicks on its back and menu views to one
 * OnBarClickListener. The click handlers read the listener field at click time, so it can be set
 * or replaced at any point after construction. The title is read and written on the inflated
 * TextView, and setMenuVisible switches the menu view between VISIBLE and GONE.
 */
package com.draletro.beauty.uimodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * Title bar of the H5 pages: back button, centred title and a menu button (shown only once a
 * listener wants it).
 */
public class MaterialTilteBar extends RelativeLayout {

    public interface OnBarClickListener {
        void onBackClick(View view);

        void onMenuClick(View view);
    }

    private final TextView titleView;
    private final View backView;
    private final View menuView;
    private OnBarClickListener listener;

    public MaterialTilteBar(Context context) {
        this(context, null);
    }

    public MaterialTilteBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation has to come before the findViewById calls below, since the title, back and
        // menu views all belong to the inflated layout.
        LayoutInflater.from(context).inflate(R.layout.web_material_title_bar, this, true);
        setBackgroundResource(R.color.web_title_bar_bg);
        titleView = (TextView) findViewById(R.id.tv_title_bar_title);
        backView = findViewById(R.id.tv_title_bar_back);
        menuView = findViewById(R.id.tv_title_bar_menu);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive before a listener is set are dropped.
                if (listener != null) {
                    listener.onBackClick(v);
                }
            }
        });
        menuView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMenuClick(v);
                }
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setOnBarClickListener(OnBarClickListener listener) {
        this.listener = listener;
    }

    public void setMenuVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden menu also gives up its space in the layout.
        menuView.setVisibility(visible ? VISIBLE : GONE);
    }
}
