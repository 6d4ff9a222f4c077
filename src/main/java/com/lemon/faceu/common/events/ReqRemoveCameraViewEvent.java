/*
 * Payload-free Event identified by the id "ReqRemoveCameraViewEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class ReqRemoveCameraViewEvent extends Event {
    public ReqRemoveCameraViewEvent() {
        id = "ReqRemoveCameraViewEvent";
    }
}
