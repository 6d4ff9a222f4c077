/*
 * Event carrying a type, an image code and a Bitmap. Its constructor sets no id, leaving whatever
 * Event provides.
 */
package com.lemon.faceu.common.events;

import android.graphics.Bitmap;

import com.lemon.faceu.sdk.event.Event;

public class PictureEvent extends Event {

    public int type;
    public int imageCode;
    public Bitmap image;


    public PictureEvent() {
        super();
    }


}
