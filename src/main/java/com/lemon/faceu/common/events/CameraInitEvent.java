/*
 * Payload-free Event identified only by its id string "CameraInitEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class CameraInitEvent extends Event {

    public CameraInitEvent() {
        id = "CameraInitEvent";
    }
}
