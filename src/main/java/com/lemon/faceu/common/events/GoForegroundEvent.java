/*
 * Payload-free Event identified by the id "GoForegroundEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class GoForegroundEvent extends Event {

    public GoForegroundEvent() {
        id = "GoForegroundEvent";
    }
}
