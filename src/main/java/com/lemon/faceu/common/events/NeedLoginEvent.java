/*
 * Payload-free Event identified by the id "NeedLoginEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class NeedLoginEvent extends Event {

    public NeedLoginEvent() {
        id = "NeedLoginEvent";
    }
}
