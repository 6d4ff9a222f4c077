/*
 * Payload-free Event identified by the id "SettingContentShowTriggerEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class SettingContentShowTriggerEvent extends Event {

    public SettingContentShowTriggerEvent() {
        id = "SettingContentShowTriggerEvent";
    }
}
