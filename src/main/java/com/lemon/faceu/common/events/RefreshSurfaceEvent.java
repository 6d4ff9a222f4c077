/*
 * Payload-free Event. Subscribers must match its exact id "ReFreshSurfaceEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class RefreshSurfaceEvent extends Event {

    public RefreshSurfaceEvent(){
        id = "ReFreshSurfaceEvent";
    }
}
