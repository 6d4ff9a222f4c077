/*
 * Payload-free Event whose id is its own simple class name, also exposed as ID.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class DefaultEvent extends Event {
    public static final String ID = DefaultEvent.class.getSimpleName();

    public DefaultEvent() {
        this.id = ID;
    }
}
