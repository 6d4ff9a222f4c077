package com.lm.camerabase.utils;

/**
 * A range of message codes [start, end) owned by one handler of MessageCenter.
 */
public class KeyedMessageRef<T extends Comparable<T>> {
    private final T start;
    private final T end;

    public KeyedMessageRef(T start, T end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Half-open: start is inside and end is not, so equal start and end contain nothing. key must
     * not be null.
     */
    public boolean contains(T key) {
        return key.compareTo(start) >= 0 && key.compareTo(end) < 0;
    }

    public T getStart() {
        return start;
    }

    public T getEnd() {
        return end;
    }
}
