/*
 * Event carrying an integer bar type and a show flag, both set by the sender.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class ShowAdjustBarEvent extends Event {

    public int barType;

    public boolean showBar;

    public ShowAdjustBarEvent() {
        id = "ShowAdjustBarEvent";
    }
}
