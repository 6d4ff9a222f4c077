/*
 * Event holding a selected flag given at construction. It reports its id through an overridden
 * getId.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class FilterSelectEvent extends Event {

    private boolean selected;
    public FilterSelectEvent(boolean s){
        selected = s;
    }

    @Override
    public String getId() {
        return "FilterSelectEvent";
    }
}
