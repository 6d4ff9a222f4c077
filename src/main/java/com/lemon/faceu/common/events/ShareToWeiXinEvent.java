/*
 * Event carrying title, shareUrl and shareText strings, assigned by the sender after construction.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class ShareToWeiXinEvent extends Event {


    public ShareToWeiXinEvent() {
        super();
        id = "ShareToWeiXinEvent";
    }

    public String title, shareUrl, shareText;
}
