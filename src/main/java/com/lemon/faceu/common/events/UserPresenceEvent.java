/*
 * Event storing the integer action given at construction in a private field, under the id
 * "UserPresenceEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class UserPresenceEvent extends Event {

    private int action;

    public UserPresenceEvent(int action) {
        super();
        this.action = action;
        id = "UserPresenceEvent";
    }
}
