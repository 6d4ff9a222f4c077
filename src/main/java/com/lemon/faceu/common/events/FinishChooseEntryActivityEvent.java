/*
 * Payload-free Event identified by the id "FinishChooseEntryActivityEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class FinishChooseEntryActivityEvent extends Event {

    public FinishChooseEntryActivityEvent() {
        id = "FinishChooseEntryActivityEvent";
    }
}
