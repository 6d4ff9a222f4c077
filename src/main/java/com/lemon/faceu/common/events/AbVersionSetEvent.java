/*
 * Event carrying the abVersion string under the exact id "AbversSetEventextends", which
 * subscribers must match.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class AbVersionSetEvent extends Event {

    public String abVersion;

    public AbVersionSetEvent(String abVers){
        id = "AbversSetEventextends";
        abVersion=abVers;
    }
}
