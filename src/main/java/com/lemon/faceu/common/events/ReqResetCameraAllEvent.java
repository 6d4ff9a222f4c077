/*
 * Payload-free Event identified by the id "ReqResetCameraAllEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

/**
 * 相机全部重置
 */
public class ReqResetCameraAllEvent extends Event {

    public ReqResetCameraAllEvent() {
        super();
        id = "ReqResetCameraAllEvent";
    }
}
