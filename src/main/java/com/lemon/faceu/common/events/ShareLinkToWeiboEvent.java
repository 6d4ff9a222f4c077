/*
 * Event carrying a link string and an Activity, both assigned by the sender after construction.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;

import com.lemon.faceu.sdk.event.Event;

public class ShareLinkToWeiboEvent extends Event {
    public ShareLinkToWeiboEvent() {
        super();
        id = "ShareLinkToWeiboEvent";
    }

    public String link;

    public Activity activity;
}
