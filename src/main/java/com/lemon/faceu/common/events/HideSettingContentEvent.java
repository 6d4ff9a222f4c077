/*
 * Payload-free Event identified by the id "HideSettingContentEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class HideSettingContentEvent extends Event {

    public HideSettingContentEvent() {
        id = "HideSettingContentEvent";
    }
}
