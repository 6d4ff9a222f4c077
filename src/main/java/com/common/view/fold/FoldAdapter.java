package com.common.view.fold;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.common.view.fold.holder.FoldChildHolder;
import com.common.view.fold.holder.FoldGroupHolder;
import com.lemon.faceu.common.effect.GroupItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat list of groups where one group with children at a time can fold open, its children shown
 * inline right after it.
 */
public abstract class FoldAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected static final int TYPE_GROUP = 0;
    protected static final int TYPE_CHILD = 1;

    /**
     * getGroups hands out this list itself, not a copy, and setGroups copies the caller's list
     * into it.
     */
    private final List<GroupItem> groupItems = new ArrayList<>();
    private boolean foldEnabled = false;
    /** Index in groupItems of the open group, -1 when none is open. */
    private int expandedGroup = -1;

    public abstract void onBindChildHolder(FoldChildHolder holder, int position, GroupItem group, int childPosition);

    public abstract void onBindGroupHolder(FoldGroupHolder holder, int position, GroupItem group);

    public abstract FoldGroupHolder onCreateGroupHolder(ViewGroup parent, int viewType);

    public abstract FoldChildHolder onCreateChildHolder(ViewGroup parent, int viewType);

    public void setFoldEnabled(boolean enabled) {
        foldEnabled = enabled;
        // Turning folding off also closes the open group, so no children stay listed while no
        // group can open.
        if (!enabled) {
            collapseGroup();
        }
    }

    public void setGroups(List<? extends GroupItem> groups) {
        groupItems.clear();
        if (groups != null) {
            groupItems.addAll(groups);
        }
        // Any open index pointed into the old list, so the new list always starts with every group
        // closed.
        expandedGroup = -1;
        notifyDataSetChanged();
    }

    public List<GroupItem> getGroups() {
        return groupItems;
    }

    /** A group folds open when folding is on and it has children. */
    public boolean isExpandable(GroupItem group) {
        return foldEnabled && group != null && group.getItemCount() > 0;
    }

    public boolean isExpanded() {
        return expandedGroup >= 0;
    }

    public GroupItem getExpandedGroup() {
        return expandedGroup >= 0 ? groupItems.get(expandedGroup) : null;
    }

    /** Opens the group (closing any other); opening the open group closes it. */
    public void toggleGroup(GroupItem group) {
        // Found by equals; a group not in the list is ignored.
        int index = groupItems.indexOf(group);
        if (index < 0 || !isExpandable(group)) {
            return;
        }
        // With group 2 open, toggling group 2 gives -1 (all closed) and toggling group 4 gives 4.
        expandedGroup = expandedGroup == index ? -1 : index;
        notifyDataSetChanged();
    }

    public void expandGroup(GroupItem group) {
        int index = groupItems.indexOf(group);
        if (index >= 0 && isExpandable(group) && expandedGroup != index) {
            expandedGroup = index;
            notifyDataSetChanged();
        }
    }

    public void collapseGroup() {
        if (expandedGroup >= 0) {
            expandedGroup = -1;
            notifyDataSetChanged();
        }
    }

    /** Redraws the row at position, or the whole list for a position outside it. */
    public void refreshGroup(int position) {
        // Position counts rows, children included, not groups.
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        } else {
            notifyDataSetChanged();
        }
    }

    /** Closes the open group and redraws from position. */
    public void resetGroup(int position) {
        expandedGroup = -1;
        notifyDataSetChanged();
    }

    public void refreshItem(int position) {
        refreshGroup(position);
    }

    @Override
    public int getItemCount() {
        // Rows are every group plus the open group's children: 5 groups with group 1 open holding
        // 3 children give 8 rows.
        int count = groupItems.size();
        if (expandedGroup >= 0) {
            count += groupItems.get(expandedGroup).getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return childIndexAt(position) >= 0 ? TYPE_CHILD : TYPE_GROUP;
    }

    /** Index of the child shown at position, -1 for a group row. */
    protected int childIndexAt(int position) {
        // Rows up to and including the open group are groups at their own index.
        if (expandedGroup < 0 || position <= expandedGroup) {
            return -1;
        }
        int childCount = groupItems.get(expandedGroup).getItemCount();
        // With group 1 open and 3 children, rows 2, 3 and 4 are children 0 to 2, and row 5 gives
        // offset 3, a group row.
        int offset = position - expandedGroup - 1;
        return offset < childCount ? offset : -1;
    }

    /** The group shown at position, or the group of the child shown there. */
    public GroupItem groupAt(int position) {
        if (expandedGroup < 0 || position <= expandedGroup) {
            return groupItems.get(position);
        }
        int childCount = groupItems.get(expandedGroup).getItemCount();
        if (position - expandedGroup - 1 < childCount) {
            return groupItems.get(expandedGroup);
        }
        // Rows after the children are shifted by the child count: row 5 with 3 children is group
        // 2.
        return groupItems.get(position - childCount);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == TYPE_CHILD ? onCreateChildHolder(parent, viewType) : onCreateGroupHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int childIndex = childIndexAt(position);
        if (childIndex >= 0) {
            // The casts hold only while onCreateChildHolder and onCreateGroupHolder return holders
            // of the matching kind.
            onBindChildHolder((FoldChildHolder) holder, position, groupAt(position), childIndex);
        } else {
            onBindGroupHolder((FoldGroupHolder) holder, position, groupAt(position));
        }
    }
}
