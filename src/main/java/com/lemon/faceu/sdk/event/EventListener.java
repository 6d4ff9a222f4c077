package com.lemon.faceu.sdk.event;

/**
 * Receives the events posted under the id it is registered with.
 */
public abstract class EventListener {
    /**
     * EventBus.post ignores this return value.
     */
    public abstract boolean onEvent(Event event);
}
