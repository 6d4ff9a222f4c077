/*
 * Click handler for group-level items that can open a list of child filters. For group 1,
 * handleSelection marks item 90001 as the group's selection and restores that item's remembered
 * child through onFilterSelected, then shows or hides the child panel depending on whether the
 * item has children. For other groups, tapping an already selected view records it and lets the
 * base class continue. Tapping an unselected view switches the selection to it, applies its
 * remembered child or its first child, and returns false. applyEffect applies the filter's own
 * effect with no child id and clears the adapter selection.
 */
package com.draletro.beauty.basic.filter.beautyfilter.click;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.GroupItem;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.draletro.beauty.basic.filter.beautyfilter.FilterItemView;
import com.draletro.beauty.basic.filter.beautyfilter.adapter.BaseFilterAdapter;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterInfo;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterItem;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.List;

public class MultiSelectClickHandler extends BaseClickHandler {
    public MultiSelectClickHandler(FilterItemView filterView, int position, FilterInfo filterInfo, GroupItem filterItem, BaseFilterAdapter adapter, long groupId, BaseFilterAdapter.FilterListener callback) {
        super(filterView, position, filterInfo, filterItem, adapter, groupId, callback);
    }

    @Override
    boolean handleSelection(GroupItem filterItem) {
        boolean shouldProcess = true;
        // Assumes the adapter always passes a FilterItem; any other GroupItem throws here.
        FilterItem item = (FilterItem) filterItem;
        if (this.groupId == 1L) {
            if (this.filterId == 90001L) {
                adapter.getSelectedIds().put(this.groupId, this.filterId);
                item.setSelected(true);
                adapter.notifyDataSetChanged();
                Long childId = adapter.getSelectedChildren().get(90001L);
                if (childId != null) {
                    // Searches the item's own children first, then falls back to the effect cache,
                    // not the effect store.
                    EffectInfo childInfo = findChildFilter(item, childId);
                    if (childInfo == null) {
                        childInfo = AppContext.getInstance().getEffectCache().getById(childId);
                    }
                    if (childInfo != null) {
                        listener.onFilterSelected(this.position, this.groupId, null, childInfo, childId);
                    }
                }
            }

            // With children, onShowChanged(false) is sent, preceded by onItemLongClick when the
            // adapter wants the item highlighted. With no children, onShowChanged(true) is sent.
            if (filterItem.getItemCount() > 0) {
                if (adapter.shouldHighlight(filterItem)) {
                    listener.onItemLongClick(this.position);
                }
                listener.onShowChanged(false);
            } else {
                listener.onShowChanged(true);
            }
            adapter.updateFilterGroup(filterItem);
        } else {
            // The item's remembered child goes to the panel. findChildFilter returns null when the
            // id is not among the children, and null is then passed on.
            Long childId = adapter.getSelectedChildren().get(this.filterId);
            if (childId != null) {
                EffectInfo info = findChildFilter(item, childId);
                listener.onPanelItemChanged(this.groupId, info);
            }

            // For a view that is already selected, the adapter records it as the selected child
            // and true is returned, so the base onClick continues.
            if (filterView.isSelected()) {
                adapter.updateFilterGroup(filterItem);
                adapter.setSelectedChild(this.filterId);
            } else {
                boolean hasChildren = filterItem.getItemCount() > 0;
                // The selection resets only when the tap moves to a different item that has
                // children. A childless item keeps the current selection.
                if (adapter.getSelectedChild() != this.filterId && hasChildren) {
                    listener.onShowChanged(false);
                    item.setSelected(true);
                    adapter.clearSelection();
                    adapter.updateFilterGroup(filterItem);
                    adapter.setSelectedChild(this.filterId);
                }
                // Sent whatever happened above, so it may arrive twice after a switch.
                listener.onShowChanged(false);

                Object tagObj = filterView.getTag(R.id.filter_data_key);
                if (tagObj != null) {
                    CameraParams params = (CameraParams) tagObj;
                    if (filterInfo.isAvailable()) {
                        selectFilter(this.filterId);
                        // 找到选中的或者第一个可以用的filter
                        Long selectedChild = adapter.getSelectedChildren().get(this.filterId);
                        // Example: selectedChildren maps 5 to 501. If 501 is among item 5's
                        // children, 501 is applied. Otherwise the first child's id is looked up in
                        // the effect store.
                        EffectInfo effectInfo = selectedChild == null ? null : findChildFilter(item, selectedChild);
                        if (effectInfo == null) {
                            List<EffectInfo> children = item.getChildren();
                            if (children != null && children.size() > 0) {
                                effectInfo = AppContext.getInstance().getEffectStore().getById(children.get(0).getId());
                            }
                        }
                        if (effectInfo != null) {
                            listener.onFilterSelected(this.position, this.groupId, params, effectInfo, this.filterId);
                        }
                    } else {
                        adapter.onItemClicked(this.position);
                    }
                }

                // A false result makes the base onClick skip its direct-apply branch. Its level
                // handling below that branch still runs.
                shouldProcess = false;
            }
        }
        return shouldProcess;
    }

    /**
     * Linear search by id. Returns null when there are no children or no id matches.
     */
    private EffectInfo findChildFilter(FilterItem item, long childId) {
        if (item.getChildren() != null) {
            for (EffectInfo effectInfo : item.getChildren()) {
                if (effectInfo.getId() == childId) {
                    return effectInfo;
                }
            }
        }
        return null;
    }

    /**
     * 直接将选中的效果设置到相机
     */
    @Override
    void applyEffect(CameraParams cameraParams) {
        // -1 is passed as the child id for an effect applied directly rather than through a child.
        listener.onFilterSelected(this.position, this.groupId, cameraParams, filterInfo.getEffectInfo(), -1);
        adapter.clearSelection();
    }
}
