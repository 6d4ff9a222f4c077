/*
 * Listener that casts each event it receives to a network state change, takes no action on it, and
 * always returns false.
 */
package com.draletro.beauty.data;

import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventListener;

public class EventHandler extends EventListener {

    @Override
    public boolean onEvent(Event event) {
        NetworkStateChangeEvent objEvent = (NetworkStateChangeEvent) event;
        return false;
    }
}
