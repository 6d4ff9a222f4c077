/*
 * Pairs two adapters behind FilterAdapterProvider: a FilterAdapter for panel type 1 and a
 * FilterAdapter2 for any other type, both sharing one listener. Each routing method sends panel
 * type 1 to the first adapter and any other value to the second, while the display mode goes to
 * both.
 */
package com.draletro.beauty.basic.filter.beautyfilter.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.GroupItem;
import com.lemon.faceu.common.effect.StyleGroup;
import com.draletro.beauty.basic.filter.ExtraFilter;

import java.util.HashMap;
import java.util.List;

public class DualFilterAdapter implements FilterAdapterProvider {

    private BaseFilterAdapter filterAdapter;
    private BaseFilterAdapter effectAdapter;

    public DualFilterAdapter(Context context, BaseFilterAdapter.FilterListener listener) {
        filterAdapter = new FilterAdapter(context, listener);
        effectAdapter = new FilterAdapter2(context, listener);
    }

    @Override
    public RecyclerView.Adapter getFilterAdapter() {
        return filterAdapter;
    }

    @Override
    public RecyclerView.Adapter getEffectAdapter() {
        return effectAdapter;
    }

    public void setDisplayMode(int mode) {
        filterAdapter.setDisplayMode(mode);

        effectAdapter.setDisplayMode(mode);
    }

    /**
     * pos indexes that adapter's current group array, so it must lie within getItems.
     */
    public void setSelectedChild(long panelType, int pos) {
        if (panelType == 1L) {
            filterAdapter.setSelectedChild(filterAdapter.getItems()[pos].getId());
        } else {
            effectAdapter.setSelectedChild(effectAdapter.getItems()[pos].getId());
        }
    }

    /**
     * Only the effect adapter gets the extra filter, so only its makeup groups can show as
     * unavailable.
     */
    public void setExtraFilter(ExtraFilter filter) {
        effectAdapter.setExtraFilter(filter);
    }

    public void notifyAdapterChanged(long panelType) {
        if (panelType == 1L) {
            filterAdapter.notifyDataSetChanged();
        } else {
            effectAdapter.notifyDataSetChanged();
        }

    }

    public void setItems(long panelType, List<? extends GroupItem> items) {
        if (panelType == 1L) {
            filterAdapter.setGroups(items);
        } else {
            effectAdapter.setGroups(items);
        }
    }

    public void updateLevel(long panelType, EffectInfo filterGroup, boolean notify) {
        if (panelType == 1L) {
            filterAdapter.updateLevel(filterGroup, notify);
        } else {
            effectAdapter.updateLevel(filterGroup, notify);
        }
    }

    /**
     * Selection by id always goes to the filter adapter.
     */
    public void selectFilterId(long filterId) {
        filterAdapter.selectFilterId(filterId);
    }

    public void setFilterContent(String prefix, long panelType, StyleGroup styleGroup, HashMap<Long, Long> selectedIds, HashMap<Long, Long> selectedChildren) {
        if (panelType == 1L) {
            filterAdapter.setFilterContent(prefix, panelType, styleGroup, selectedIds, selectedChildren);
        } else {
            effectAdapter.setFilterContent(prefix, panelType, styleGroup, selectedIds, selectedChildren);
        }

    }
}
