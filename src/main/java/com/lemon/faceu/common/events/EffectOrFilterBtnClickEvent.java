/*
 * Event carrying an effect index and a filter index. The constructor overwrites both default
 * values of 0.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

public class EffectOrFilterBtnClickEvent extends Event {

    public int effectIndex = 0;

    public int filterIndex = 0;

    public EffectOrFilterBtnClickEvent(int effectIndx,int filterIndx){
        id = "EffectOrFilterBtnClickEvent";
        effectIndex = effectIndx;
        filterIndex = filterIndx;
    }
}
