/*
 * Event carrying a picture path, an integer type, an Activity and a Bitmap, all assigned by the
 * sender after construction.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import android.graphics.Bitmap;

import com.lemon.faceu.sdk.event.Event;

public class SharePicToWeixinEvent extends Event {
    public SharePicToWeixinEvent() {
        super();
        id = "SharePicToWeixinEvent";
    }

    public String picPath;

    public int type;

    public Activity activity;

    public Bitmap bitmap;
}
