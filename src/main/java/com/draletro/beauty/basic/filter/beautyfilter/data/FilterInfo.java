package com.draletro.beauty.basic.filter.beautyfilter.data;

import com.lemon.faceu.common.effect.EffectInfo;

/**
 * View model of one effect in the beauty/makeup lists. Built-in effects (no resource to fetch)
 * and effects at level 3 (ready) are available.
 */
public class FilterInfo {
    private final EffectInfo effectInfo;

    public FilterInfo(EffectInfo effectInfo) {
        this.effectInfo = effectInfo;
    }

    public EffectInfo getEffectInfo() {
        return effectInfo;
    }

    public long getId() {
        return effectInfo.getId();
    }

    public Long getFilterId() {
        return effectInfo.getId();
    }

    public String getName() {
        return effectInfo.getName();
    }

    public String getDisplayName() {
        String displayName = effectInfo.getDisplayName();
        // Only a null display name falls back to the internal name; an empty one is returned as
        // is.
        return displayName != null ? displayName : effectInfo.getName();
    }

    /** Built-in effects ship with the app: no icon url and no zip. */
    public boolean isBuiltIn() {
        // Both must be null. An effect with just one of them set is not built-in and is available
        // only at level 3.
        return effectInfo.getIconUrl() == null && effectInfo.getZipName() == null;
    }

    public String getIconPath() {
        return effectInfo.getIconUrl();
    }

    public String getSelectedIconPath() {
        String selected = effectInfo.getSelectedIconUrl();
        // Without a selected icon, the plain icon url is used for both states.
        return selected != null ? selected : effectInfo.getIconUrl();
    }

    public boolean isAvailable() {
        return isBuiltIn() || effectInfo.getLevel() == 3;
    }
}
