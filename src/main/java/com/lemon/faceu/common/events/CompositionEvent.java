/*
 * Event carrying an open flag fixed at construction. It reports its id by overriding getId rather
 * than setting the id field.
 */
package com.lemon.faceu.common.events;

import com.lemon.faceu.sdk.event.Event;

/**
 * 九宫格事件
 */
public class CompositionEvent extends Event {

    private boolean open;
    public CompositionEvent(boolean open){
        this.open = open;
    }

    @Override
    public String getId() {
        return "CompositionEvent";
    }

    public boolean isOpen(){
        return this.open;
    }
}
