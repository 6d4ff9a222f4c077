/*
 * Builds the filter panel state when a filter group loads. loadData first clears the panel item.
 * If a child is selected, it looks that child's EffectInfo up in the effect store and reports it
 * to the listener, or reports null when its defaultLevel equals the default for its type in
 * FilterConfigStore. It then posts work to mainHandler that gives every entry in groups a level in
 * filterLevels, keeping any level already there, and refreshes the list.
 */
package com.draletro.beauty.basic.filter.beautyfilter.adapter;

import android.content.Context;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.StyleGroup;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterConfigStore;

import java.util.Map;

public class FilterAdapter2 extends BaseFilterAdapter {
    public FilterAdapter2(Context context, FilterListener filterListener) {
        super(context, filterListener);
    }

    /**
     * 加载并设置Filter
     */
    @Override
    public void loadData(final StyleGroup filterGroup) {
        // Reset to null first, so the panel ends empty when no child is selected, the id maps to
        // nothing or the store lacks the effect.
        listener.onPanelItemChanged(panelType, null);
        if (getSelectedChild() > 0) {
            Long filterId = getSelectedChildren().get(getSelectedChild());
            EffectInfo effectInfo = filterId == null ? null : AppContext.getInstance().getEffectStore().getById(filterId);
            if (effectInfo != null) {
                Map<Integer, Integer> defaultLevels = FilterConfigStore.getTypeDefaults();
                if (defaultLevels != null) {
                    // Example: the type default is 50. A defaultLevel of 50 reports null; 60
                    // reports the effect. A type with no default also reports the effect.
                    Integer defaultLevel = defaultLevels.get(effectInfo.type);
                    // 与该类型默认值相同时传null
                    if (defaultLevel != null && defaultLevel.intValue() == effectInfo.defaultLevel.longValue()) {
                        listener.onPanelItemChanged(panelType, null);
                    } else {
                        listener.onPanelItemChanged(panelType, effectInfo);
                    }
                } else {
                    listener.onPanelItemChanged(panelType, effectInfo);
                }

            }
        }
        // Runs later on mainHandler's thread, not inside this call, so the adapter refresh happens
        // there after the seeding loop.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EffectInfo item : groups) {
                    EffectInfo effectInfo = AppContext.getInstance().getEffectStore().getById(item.getId());
                    // Only fills ids that have no level yet. A level that a click has already
                    // changed, such as 1 while a download is pending, is not reset to the store's
                    // value.
                    if (effectInfo != null && !filterLevels.containsKey(effectInfo.getId())) {
                        filterLevels.put(effectInfo.getId(), effectInfo.getLevel());
                    }
                }
                FilterAdapter2.this.notifyDataSetChanged();
            }
        });
    }
}
