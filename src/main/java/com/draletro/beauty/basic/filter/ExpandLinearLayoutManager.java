package com.draletro.beauty.basic.filter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A LinearLayoutManager that survives the item count changing under it while a group folds open
 * or closed: an inconsistent layout pass is skipped instead of crashing.
 */
public class ExpandLinearLayoutManager extends LinearLayoutManager {

    public ExpandLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A parent IndexOutOfBoundsException is only logged, so that layout pass is dropped
        // instead of crashing; any other exception still propagates.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            com.lemon.faceu.sdk.utils.Logger.e("ExpandLinearLayoutManager", "layout skipped", e);
        }
    }
}
