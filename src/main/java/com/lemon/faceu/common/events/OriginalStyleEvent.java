/*
 * Event holding a flag fixed at construction and read through isOriginalStyle. Its id comes from
 * the overridden getId, not from the id field.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class OriginalStyleEvent extends Event {

    private boolean original = false;

    public OriginalStyleEvent(boolean original) {
        this.original = original;
    }

    public boolean isOriginalStyle() {
        return original;
    }

    @Override
    public String getId() {
        return "OriginalStyleEvent";
    }
}
