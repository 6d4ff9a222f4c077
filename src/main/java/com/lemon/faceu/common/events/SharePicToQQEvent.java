/*
 * Event carrying a picture path, a title, an integer type and an Activity, all assigned by the
 * sender after construction.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;

import com.lemon.faceu.sdk.event.Event;

public class SharePicToQQEvent extends Event {
    public SharePicToQQEvent() {
        super();
        id = "SharePicToQQEvent";
    }

    public String picPath;
    public String title;
    public int type;
    public Activity activity;
}
