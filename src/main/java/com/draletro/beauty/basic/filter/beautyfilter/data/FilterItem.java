package com.draletro.beauty.basic.filter.beautyfilter.data;

import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.GroupItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A group row of the beauty/makeup lists: the group's own effect and the child effects it folds
 * open into (none for a plain item).
 */
public class FilterItem extends FilterInfo implements GroupItem {
    private final List<EffectInfo> children;
    private boolean selected;

    public FilterItem(EffectInfo effectInfo) {
        this(effectInfo, null);
    }

    public FilterItem(EffectInfo effectInfo, List<EffectInfo> children) {
        super(effectInfo);
        // A null list becomes an empty one, so getChildren never returns null and a plain item
        // folds open to nothing.
        this.children = children != null ? children : new ArrayList<EffectInfo>();
    }

    @Override
    public int getItemCount() {
        return children.size();
    }

    @Override
    public List<EffectInfo> getChildren() {
        return children;
    }

    public void setSelected(boolean selected) {
        // The selected state of this row only; the panel's shared selection is kept in
        // FilterSelectionData.
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
