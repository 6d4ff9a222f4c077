/*
 * Event carrying an integer networkState, which the constructor starts at 0 before the sender sets
 * it.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class NetworkStateChangeEvent extends Event {

    public int networkState;

    public NetworkStateChangeEvent() {
        id = "NetworkStateChangeEvent";
        networkState = 0;
    }
}
