/*
 * Payload-free Event identified by the id "PhoneCallEvent".
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class PhoneCallEvent extends Event {

    public PhoneCallEvent(){
        super();
        id = "PhoneCallEvent";
    }
}
