/*
 * Payload-free Event whose id is copied from the static ID field at construction.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class DeviceUpdateEvent extends Event {

    public static String ID = "event_device_update";

    public DeviceUpdateEvent() {
        super();
        id = ID;
    }

}
