/*
 * Event carrying a picture path and an Activity, both assigned by the sender after construction.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;

import com.lemon.faceu.sdk.event.Event;

public class SharePicToWeiboEvent extends Event {
    public SharePicToWeiboEvent() {
        super();
        id = "SharePicToWeiboEvent";
    }

    public String picPath;

    public Activity activity;
}
