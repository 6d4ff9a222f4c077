package com.common.view.fold.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of a group row in a FoldAdapter.
 */
public abstract class FoldGroupHolder extends RecyclerView.ViewHolder {
    /**
     * Takes the inflated group row; subclasses hold its views.
     */
    public FoldGroupHolder(View itemView) {
        super(itemView);
    }
}
