/*
 * Payload-free Event identified by the id "UpdateDeviceInfoEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class UpdateDeviceInfoEvent extends Event {
    public UpdateDeviceInfoEvent() {
        super();
        id = "UpdateDeviceInfoEvent";
    }
}
