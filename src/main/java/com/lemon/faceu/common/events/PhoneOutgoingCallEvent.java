/*
 * Payload-free Event identified by the id "PhoneOutgoingCallEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class PhoneOutgoingCallEvent extends Event {

    public PhoneOutgoingCallEvent(){
        super();
        id = "PhoneOutgoingCallEvent";
    }

}
