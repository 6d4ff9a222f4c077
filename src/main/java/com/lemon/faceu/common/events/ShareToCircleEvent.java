/*
 * Event carrying three strings, title, shareUrl and shareText, which the sender assigns.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class ShareToCircleEvent extends Event {


    public ShareToCircleEvent() {
        super();
        id = "ShareToCircleEvent";
    }

    public String title, shareUrl, shareText;
}
