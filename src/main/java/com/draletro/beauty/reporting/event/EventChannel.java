package com.draletro.beauty.reporting.event;

/**
 * Where an event is reported.
 */
public enum EventChannel {
    /**
     * The single value, so every report names this channel.
     */
    TOUTIAO
}
