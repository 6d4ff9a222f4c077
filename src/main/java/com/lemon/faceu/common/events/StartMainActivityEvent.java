/*
 * Event carrying a Context and a target tab string that starts empty rather than null.
 */
package com.lemon.faceu.common.events;

import android.content.Context;

import com.lemon.faceu.sdk.event.Event;

public class StartMainActivityEvent extends Event {

    public Context context;

    public String targetTab = "";

    public StartMainActivityEvent() {
        id = "StartMainActivityEvent";
    }
}
