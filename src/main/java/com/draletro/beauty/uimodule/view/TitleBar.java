/*
 * Lays out a horizontal, vertically centred row from the web_title_bar layout and exposes its
 * navigation and title TextViews. A click listener goes straight onto the navigation view, and the
 * title is set and read as text.
 */
package com.draletro.beauty.uimodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * A toolbar-like title row: a navigation (back) button and the title.
 */
public class TitleBar extends LinearLayout {
    private final TextView navigationView;
    private final TextView titleView;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.web_title_bar_bg);
        // The inflated views become direct children of this horizontal row, so the orientation and
        // gravity set above apply to them.
        LayoutInflater.from(context).inflate(R.layout.web_title_bar, this, true);
        navigationView = (TextView) findViewById(R.id.tv_title_bar_navigation);
        titleView = (TextView) findViewById(R.id.tv_title_bar_text);
    }

    public void setNavigationOnClickListener(View.OnClickListener listener) {
        navigationView.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Returns the TextView's CharSequence without converting it to a String.
     */
    public CharSequence getTitle() {
        return titleView.getText();
    }
}
