/*
 * Payload-free Event identified by the id "EffectUpdateSuccessEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class EffectUpdateSuccessEvent extends Event {
    public EffectUpdateSuccessEvent() {
        id = "EffectUpdateSuccessEvent";
    }
}
