package com.draletro.beauty.basic.filter;

import com.draletro.beauty.style.StyleManager;
import com.lemon.faceu.common.storage.FilterStrengthStore;

/**
 * Applies the look chosen in a filter panel and resolves the strength shown on its slider.
 * The current look id is kept by StyleManager (5000000 = no look).
 */
public class FilterController {
    public static final long NO_LOOKS = 5000000L;

    private final BaseFilterFragment fragment;

    public FilterController(BaseFilterFragment fragment) {
        this.fragment = fragment;
    }

    public FilterStrengthStore getStrengthStore() {
        return FilterStrengthStore.getInstance();
    }

    /** Makes id the current look and applies level (when positive) to the filter in use. */
    public void applyFilter(long id, int level) {
        // The look id is recorded first and always, so it is stored even when level is 0 or
        // negative and no strength is applied.
        StyleManager.getInstance().setLastSyncTime(id);
        if (level > 0) {
            getStrengthStore().applyStrength(level);
        }
    }

    /**
     * The strength for a model: looks (detail type 15) and filters (5) are stored per key, other
     * types per type.
     */
    public int resolveStrength(int detailType, String key, int type) {
        FilterStrengthStore store = getStrengthStore();
        // Looks and filters keep a strength per key and detail type; every other detail type uses
        // the store's per-type lookup.
        if (detailType == 15 || detailType == 5) {
            return store.get(key, detailType);
        }
        return store.getStrengthForKey(key, type);
    }
}
