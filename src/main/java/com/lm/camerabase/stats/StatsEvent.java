/*
 * Each factory stamps the event with SystemClock.uptimeMillis, which counts milliseconds since
 * boot but not time spent in deep sleep. createWithFlag stores the flag twice, as a Boolean in obj
 * and as 1 or 0 in arg1. createWithSize keeps its own copy of the Point, so later changes to the
 * caller's point do not alter the event. Fields stay public and can be changed after creation.
 */
package com.lm.camerabase.stats;

import android.graphics.Point;
import android.os.SystemClock;

/**
 * One camera performance event: a type (open, preview, frame, detect, ...), an optional payload
 * and the uptime it happened at.
 */
public class StatsEvent {
    public int eventType;
    public Object obj;
    public int arg1;
    public long when;

    private StatsEvent(int eventType) {
        this.eventType = eventType;
        this.when = SystemClock.uptimeMillis();
    }

    public static StatsEvent create(int eventType) {
        return new StatsEvent(eventType);
    }

    public static StatsEvent createWithFlag(int eventType, boolean flag) {
        StatsEvent event = new StatsEvent(eventType);
        event.obj = flag;
        event.arg1 = flag ? 1 : 0;
        return event;
    }

    public static StatsEvent createWithSize(int eventType, Point size) {
        StatsEvent event = new StatsEvent(eventType);
        // A null size gives a null obj, not an empty point.
        event.obj = size == null ? null : new Point(size);
        return event;
    }

    public static StatsEvent createWithValue(int eventType, int value) {
        StatsEvent event = new StatsEvent(eventType);
        event.arg1 = value;
        return event;
    }

    @Override
    public String toString() {
        return "StatsEvent{type=" + eventType + ", obj=" + obj + ", arg1=" + arg1 + ", when=" + when + '}';
    }
}
