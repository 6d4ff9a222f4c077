package com.common.view.fold.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of a child row (shown inline after its open group) in a FoldAdapter.
 */
public abstract class FoldChildHolder extends RecyclerView.ViewHolder {
    /**
     * Takes the inflated child row; subclasses hold its views.
     */
    public FoldChildHolder(View itemView) {
        super(itemView);
    }
}
