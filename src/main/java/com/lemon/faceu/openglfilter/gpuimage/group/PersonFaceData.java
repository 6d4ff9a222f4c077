package com.lemon.faceu.openglfilter.gpuimage.group;

import android.util.SparseArray;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;

/**
 * The camera's effect chain for one person: one filter per slot, drawn in slot order (1 base
 * beauty, 3 sticker, 4 smoothing, 8 reshape, 9 compat background, 10 colour filter, 13-16 makeup,
 * 20 complexion, 21 legs, 22 whitening).
 */
public class PersonFaceData extends FilterGroup {
    /**
     * Keyed by slot number, so each slot holds at most one filter.
     */
    private final SparseArray<BaseFaceFilter> slots = new SparseArray<>();

    /**
     * Puts {@code filter} in {@code slot}, replacing the filter that slot held; a null filter
     * leaves the slot as it is.
     */
    public void addFilter(int slot, BaseFaceFilter filter) {
        // There is no way to empty a slot through this method.
        if (filter == null) {
            return;
        }
        slots.put(slot, filter);
        // The list is rebuilt whole, so a replaced filter drops out and the order follows slot
        // numbers, not call order.
        addedFilters.clear();
        // SparseArray keeps its keys sorted, so this is slot order.
        for (int i = 0; i < slots.size(); i++) {
            addedFilters.add(slots.valueAt(i));
        }
        expandFilters();
    }

    /** The filter in {@code slot}, or null. */
    public BaseFaceFilter getFilter(int slot) {
        return slots.get(slot);
    }

    /** Number of filled slots. */
    public int getFilterCount() {
        return slots.size();
    }
}
