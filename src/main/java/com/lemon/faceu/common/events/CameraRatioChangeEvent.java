/*
 * Event whose only payload is the ratioEnabled flag, which is false unless the sender sets it.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class CameraRatioChangeEvent extends Event {

    public boolean ratioEnabled;

    public CameraRatioChangeEvent() {
        id = "CameraRatioChangeEvent";
    }
}
