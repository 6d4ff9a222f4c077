package com.draletro.beauty.basic.filter;

/**
 * An extra filter laid over the beauty panel's choices (e.g. a look); while enabled, makeup items
 * cannot be chosen.
 */
public class ExtraFilter {
    /**
     * Only a flag; nothing here enforces the makeup rule, callers read isEnabled.
     */
    private boolean enabled;

    public ExtraFilter(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
