/*
 * Gives access to two list adapters, one for filters and one for effects.
 */
package com.draletro.beauty.basic.filter.beautyfilter.adapter;

import android.support.v7.widget.RecyclerView;

public interface FilterAdapterProvider {

    RecyclerView.Adapter getFilterAdapter();

    RecyclerView.Adapter getEffectAdapter();
}
