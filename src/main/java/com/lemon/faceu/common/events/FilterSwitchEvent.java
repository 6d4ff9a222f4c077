/*
 * Event describing a change from one filter name to another, with a direction string and a switch
 * time. Both constructors set the same id.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class FilterSwitchEvent extends Event{

    public static String DIRECTION_NEXT = "next";
    public static String DIRECTION_PRE = "pre";
    public String fromFilter;
    public String toFilter;
    /**
     * Defaults to DIRECTION_NEXT under either constructor. switchTime stays 0 unless the sender
     * assigns it.
     */
    public String direction = DIRECTION_NEXT;
    public long switchTime;

    public FilterSwitchEvent(){
        id = "FilterSwitchEvent";
    }
    public FilterSwitchEvent(String from, String to){
        id = "FilterSwitchEvent";
        fromFilter = from;
        toFilter = to;
    }
}
