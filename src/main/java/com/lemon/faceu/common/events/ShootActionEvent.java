/*
 * Event carrying an action type, an enabled flag and a timestamp, which default to -1, true and
 * -1.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class ShootActionEvent extends Event {

    public int actionType = -1;

    public boolean enabled = true;

    public long timestamp = -1L;

    public ShootActionEvent() {
        super();
        id = "ShootActionEvent";
    }
}
