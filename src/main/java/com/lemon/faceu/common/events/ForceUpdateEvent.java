/*
 * Event carrying a JSONObject that stays null until the sender assigns forceUpdateJson.
 */
package com.lemon.faceu.common.events;

import org.json.JSONObject;

import com.lemon.faceu.sdk.event.Event;

public class ForceUpdateEvent extends Event {

    public ForceUpdateEvent() {
        id = "ForceUpdateEvent";
    }
    public JSONObject forceUpdateJson;
}
