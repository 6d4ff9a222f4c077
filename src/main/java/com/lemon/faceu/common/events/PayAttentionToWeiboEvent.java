/*
 * Event carrying an Activity and a Uri that stays null unless set. WEIBO_USER_URI is a constant
 * Uri parsed once when the class loads.
 */
package com.lemon.faceu.common.events;

import android.app.Activity;
import android.net.Uri;

import com.lemon.faceu.sdk.event.Event;

public class PayAttentionToWeiboEvent extends Event {
    public PayAttentionToWeiboEvent() {
        super();
        id = "PayAttentionToWeiboEvent";
    }

    public Activity activity;

    public Uri weiboUri = null;

    public final static Uri WEIBO_USER_URI = Uri.parse("sinaweibo://userinfo?uid=1000000000");
}
