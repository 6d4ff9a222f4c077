package com.draletro.beauty.basic.filter.beautyfilter.data;

import java.util.HashMap;

/**
 * Selection state shared by the adapters of one panel: the selected id per panel/group, the
 * selected child per group, a selected/unselected state per id, and the current group and child.
 */
public class FilterSelectionData {
    /** Whether an effect (rather than a plain beauty item) is currently chosen. */
    public static boolean effectSelected = false;

    private HashMap<Long, Long> selectedIds = new HashMap<>();
    private HashMap<Long, Long> selectedChildren = new HashMap<>();
    /**
     * Final, unlike the other two maps: setSelections never replaces the per-id states.
     */
    private final HashMap<Long, Integer> selectionStates = new HashMap<>();
    /**
     * -1 means that no child, or no group, is selected.
     */
    private long selectedChild = -1L;
    private long selectedGroup = -1L;

    public void setSelections(HashMap<Long, Long> ids, HashMap<Long, Long> children) {
        // The maps are kept as given, not copied, so later changes by the caller show here. A null
        // map becomes an empty one.
        selectedIds = ids != null ? ids : new HashMap<Long, Long>();
        selectedChildren = children != null ? children : new HashMap<Long, Long>();
    }

    public HashMap<Long, Long> getSelectedIds() {
        return selectedIds;
    }

    public HashMap<Long, Long> getSelectedChildren() {
        return selectedChildren;
    }

    public HashMap<Long, Integer> getSelectionStates() {
        return selectionStates;
    }

    public void setSelectedChild(long childId) {
        selectedChild = childId;
    }

    public long getSelectedChild() {
        return selectedChild;
    }

    public void setSelectedGroup(long groupId) {
        selectedGroup = groupId;
    }

    public long getSelectedGroup() {
        return selectedGroup;
    }
}
