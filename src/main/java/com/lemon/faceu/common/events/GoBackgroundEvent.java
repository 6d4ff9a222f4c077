/*
 * Payload-free Event identified by the id "GoBackgroundEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class GoBackgroundEvent extends Event {

    public GoBackgroundEvent() {
        id = "GoBackgroundEvent";
    }
}
