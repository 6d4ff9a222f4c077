/*
 * Event carrying a filter's numeric id and name, set by the sender after construction.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class FilterUseEvent extends Event {

    public int filterId;

    public String filterName;

    public FilterUseEvent() {
        super();
        id = "FilterUseEvent";
    }
}
