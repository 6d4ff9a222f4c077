/*
 * Click handler for child filter items. handleSelection records this filter as the chosen child of
 * its parent item, asks the listener to show the panel, and always returns true, so the base
 * onClick continues. applyEffect sets the group's selected id to 90001 and passes the effect to
 * the listener with the parent item's id. It then has the adapter update that child.
 */
package com.draletro.beauty.basic.filter.beautyfilter.click;

import com.lemon.faceu.common.effect.GroupItem;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.draletro.beauty.basic.filter.beautyfilter.FilterItemView;
import com.draletro.beauty.basic.filter.beautyfilter.adapter.BaseFilterAdapter;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterInfo;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterItem;

public class SingleSelectClickHandler extends BaseClickHandler {

    public SingleSelectClickHandler(FilterItemView filterView, int position, FilterInfo filterInfo, GroupItem filterItem,
                                    BaseFilterAdapter adapter, long groupId, BaseFilterAdapter.FilterListener callback) {
        super(filterView, position, filterInfo, filterItem, adapter, groupId, callback);
    }

    /**
     * 进行Filter选中进行记录
     */
    @Override
    boolean handleSelection(GroupItem filterItem) {
        FilterItem item = (FilterItem) filterItem;
        // Keyed by the parent item's id. MultiSelectClickHandler reads this entry back to restore
        // the child when the parent is tapped again.
        adapter.getSelectedChildren().put(item.getId(), this.filterId);
        listener.onShowChanged(true);
        return true;
    }

    /**
     * 将效果应用到Camera
     */
    @Override
    void applyEffect(CameraParams cameraParams) {
        adapter.getSelectedIds().put(groupId, 90001L);
        FilterItem item = (FilterItem) filterItem;
        // The parent item's id is passed where MultiSelectClickHandler passes -1 or the group
        // item's own id.
        listener.onFilterSelected(position, groupId, cameraParams, filterInfo.getEffectInfo(), item.getId());
        adapter.updateChild(filterItem);
    }
}
