package com.lemon.faceu.sdk.event;

/**
 * Base of every bus event; subclasses set {@link #id}, the name listeners register under.
 */
public class Event {
    /**
     * EventBus.post finds listeners by this id, so it must match the registered name.
     */
    public String id;

    public String getId() {
        return id;
    }
}
