package com.draletro.beauty.basic.filter.state;

/**
 * Which filter panel the camera page shows: 0 none, 1 the filter/looks panel, 2 the looks list
 * opened over it. Swiping the preview switches looks unless the looks list is open (its own
 * swipes scroll the list).
 */
public class FilterStateManager {
    public static final int STATE_NONE = 0;
    public static final int STATE_FILTER_PANEL = 1;
    public static final int STATE_LOOKS_PANEL = 2;

    private static final FilterStateManager INSTANCE = new FilterStateManager();

    /**
     * Volatile: a state set on one thread is seen by reads on any other thread without a lock.
     */
    private volatile int state = STATE_NONE;

    public static FilterStateManager getInstance() {
        return INSTANCE;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public boolean isLooksPanelOpen() {
        return state == STATE_LOOKS_PANEL;
    }

    /**
     * Only STATE_LOOKS_PANEL blocks swiping. With no panel, or with the filter panel, swipes still
     * switch looks.
     */
    public boolean isSlideSwitchEnabled() {
        return state != STATE_LOOKS_PANEL;
    }
}
