/*
 * Event carrying title, URL and text strings, an Activity, and an integer shareTarget chosen at
 * construction.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;

import com.lemon.faceu.sdk.event.Event;

public class ShareToQQEvent extends Event {


    public ShareToQQEvent() {
        // The no-argument form sets shareTarget to 1.
        this(1);
    }

    public ShareToQQEvent(int shareTarget) {
        super();
        id = "ShareToQQEvent";
        this.shareTarget = shareTarget;
    }

    public String title, shareUrl, shareText;

    public int shareTarget;

    public Activity activity;
}
