/*
 * EventBus message with a fixed id, posted when entrance data is ready.
 */
package com.draletro.beauty.webjs.event;

import com.lemon.faceu.sdk.event.Event;

public class H5EntranceDataOkEvent extends Event {
    public H5EntranceDataOkEvent() {
        this.id = "H5EntranceDataOkEvent";
    }
}
