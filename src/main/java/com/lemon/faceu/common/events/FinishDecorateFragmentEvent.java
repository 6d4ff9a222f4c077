/*
 * Payload-free Event identified by the id "FinishDecorateFragmentEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class FinishDecorateFragmentEvent extends Event {

    public FinishDecorateFragmentEvent() {
        id = "FinishDecorateFragmentEvent";
    }
}
