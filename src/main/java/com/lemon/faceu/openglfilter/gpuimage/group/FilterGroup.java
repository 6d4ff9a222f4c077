package com.lemon.faceu.openglfilter.gpuimage.group;

import com.lemon.faceu.openglfilter.debug.DebugFlags;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.CompositeFilter;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * A composite filter class, which consists of multiple
 * child filters. When this composite filter is inited,
 * all the child filters must be inited.
 *
 */
public class FilterGroup extends CompositeFilter {

    /**
     * Flattened list of leaf filters built from addedFilters; getFilters returns this same
     * instance, which is cleared and refilled in place.
     */
    protected List<BaseFaceFilter> expandedFilters;
    /**
     * The added filter list, which may contain
     * the composite filters. We need to expand
     * these composite filters.
     */
    protected List<BaseFaceFilter> addedFilters;


    public FilterGroup() {
        addedFilters = new ArrayList<>();
        expandedFilters = new ArrayList<>();
    }

    @Override
    public List<BaseFaceFilter> getFilters() {
        return expandedFilters;
    }

    /**
     * This method should be called before init this filter.
     * Otherwise the added filter will not get inited.
     */
    @Override
    public void addFilter(BaseFaceFilter in) {
        // Null filters are ignored.
        if (in == null) {
            return;
        }
        addedFilters.add(in);
        // update the expand filter list
        expandFilters();
    }

    @Override
    public void onInit() {
        super.onInit();

        // Only the expanded leaf filters are initialized; nested groups themselves never get init
        // from here.
        for (int i = 0; i < expandedFilters.size(); ++i) {
            expandedFilters.get(i).init();
        }
    }

    @Override
    public void onDestroy() {
        // call the destroy method of all children
        for (BaseFaceFilter baseFaceFilter : expandedFilters) {
            baseFaceFilter.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onPreDraw() {
        // call the prepare draw method of all children
        for (BaseFaceFilter baseFaceFilter : expandedFilters) {
            baseFaceFilter.onPreDraw();
        }

        // With the debug flag set, the added filters also receive onPreDraw, so a leaf filter can
        // receive it twice in one frame.
        if (DebugFlags.showAddedFilters) {
            for (BaseFaceFilter baseFaceFilter : addedFilters) {
                baseFaceFilter.onPreDraw();
            }
        }
        super.onPreDraw();
    }

    /**
     * Override the enable function
     *
     * We should notify the change to the expanded filters
     */
    @Override
    public void onEnable() {
        super.onEnable();
        for (BaseFaceFilter filter : expandedFilters) {
            filter.onEnable();
        }
    }

    /**
     * Override the disable function
     *
     * We should notify the change to the expanded filters
     */
    @Override
    public void onDisable() {
        super.onDisable();
        for (BaseFaceFilter filter : expandedFilters) {
            filter.onDisable();
        }
    }

    public List<BaseFaceFilter> getExpandedFilters() {
        return expandedFilters;
    }

    /**
     * expand the filter list, expand the composites
     * into filters.
     *
     */
    public void expandFilters() {
        if (addedFilters == null) {
            return;
        }
        if (expandedFilters != null) {
            if (!expandedFilters.isEmpty()) {
                expandedFilters.clear();
            }
        }
        for (BaseFaceFilter in : addedFilters) {
            // Recursion flattens nested groups to any depth; empty groups add nothing.
            if (in instanceof FilterGroup) {
                ((FilterGroup) in).expandFilters();
                List<BaseFaceFilter> sub = ((FilterGroup) in).getExpandedFilters();
                if (sub == null || sub.isEmpty()) {
                    continue;
                }
                expandedFilters.addAll(sub);
            } else {
                expandedFilters.add(in);
            }
        }

        if (0 != 0) {
            expandedFilters.add(0, null);
        }
    }
}
