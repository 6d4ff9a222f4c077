/*
 * Payload-free Event identified by the id "TabMineEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class TabMineEvent extends Event{

    public TabMineEvent(){
        id = "TabMineEvent";
    }
}
