/*
 * Panel of layout entries. setData rebuilds the row with one TextView per GridInfo, in list order,
 * so child i matches items.get(i). select relies on that pairing. A pick moves the highlight and
 * stores the layout in the GridManager singleton. It then calls the callback with the layout's
 * list index and type.
 */
package com.lemon.faceu.plugin.camera.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid panel: one entry per layout in a row; picking one makes it the current layout and
 * reports it to the callback.
 */
public class MultiGridView extends LinearLayout {

    public interface MultiGridSelectCallback {
        void onGridSelected(int index, int gridType);
    }

    private final List<GridInfo> items = new ArrayList<>();
    private MultiGridSelectCallback callback;
    private int selectedType;
    /**
     * Two separate gates: available also disables the entries visually; clickable only blocks
     * picks.
     */
    private boolean available = true;
    private boolean clickable = true;

    public MultiGridView(Context context) {
        this(context, null);
    }

    public MultiGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setMultiGridSelectCallback(MultiGridSelectCallback callback) {
        this.callback = callback;
    }

    /** Shows the layouts with the one of {@code selectedType} selected. */
    public void setData(List<GridInfo> gridItems, int selectedType, boolean available) {
        this.items.clear();
        if (gridItems != null) {
            this.items.addAll(gridItems);
        }
        this.selectedType = selectedType;
        this.available = available;
        removeAllViews();
        for (final GridInfo info : items) {
            TextView view = new TextView(getContext());
            view.setText(info.name);
            view.setGravity(Gravity.CENTER);
            // Highlight is chosen by type, not by position, so the stored selectedType need not be
            // in the list.
            view.setSelected(info.gridType == selectedType);
            view.setEnabled(available);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(info);
                }
            });
            // Zero width with weight 1 splits the row evenly among the entries.
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void setUpClickAble(boolean clickable) {
        this.clickable = clickable;
    }

    public int getSelectedType() {
        return selectedType;
    }

    /** Picks a layout as a click on its entry does. */
    public void select(GridInfo info) {
        // Either gate off ignores the pick completely: no highlight change, no GridManager update,
        // no callback.
        if (!clickable || !available) {
            return;
        }
        selectedType = info.gridType;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(items.get(i).gridType == selectedType);
        }
        // Stored before the callback runs, so a callback reading GridManager already sees the new
        // layout.
        GridManager.getInstance().setCurrentGrid(info);
        if (callback != null) {
            callback.onGridSelected(info.index, info.gridType);
        }
    }
}
