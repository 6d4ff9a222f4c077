/*
 * Event carrying a resultPath string, assigned by the sender after construction.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class UpdateResultEvent extends Event {

    public String resultPath;

    public UpdateResultEvent() {
        super();
        id = "UpdateResultEvent";
    }
}
