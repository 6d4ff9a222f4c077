/*
 * Payload-free Event. Subscribers must match its exact id "CamerPreviewSizeChange".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class CameraPreviewSizeChangeEvent extends Event {
    public CameraPreviewSizeChangeEvent() {
        id = "CamerPreviewSizeChange";
    }
}
