/*
 * Payload-free Event whose id is copied from the static ID field at construction.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class ScreenSingleTagEvent extends Event {

    public static String ID = "screen_single_tag_event";

    public ScreenSingleTagEvent() {
        super();
        id = ID;
    }

}
