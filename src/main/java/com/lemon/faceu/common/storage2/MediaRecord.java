/*
 * Holds a timestamp, an integer type, a byte array and a dirtyFlags mask. The copy constructor
 * shares the same array reference.
 */
package com.lemon.faceu.common.storage2;

public class MediaRecord {
    int dirtyFlags;
    long timestamp;
    int mType;
    byte[] data;

    public MediaRecord() {
        this.dirtyFlags = 0;
    }

    public MediaRecord(MediaRecord holder) {
        this.dirtyFlags = 0;
        this.timestamp = holder.timestamp;
        this.mType = holder.mType;
        this.data = holder.data;
        this.dirtyFlags = holder.dirtyFlags;
    }
}
