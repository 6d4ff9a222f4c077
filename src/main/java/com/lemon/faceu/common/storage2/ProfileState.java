/*
 * Holds a label, a summary and a dirtyFlags mask. The copy constructor copies all three.
 */
package com.lemon.faceu.common.storage2;

public class ProfileState {
    String label;
    String summary;
    int dirtyFlags;

    public ProfileState() {
    }

    public ProfileState(ProfileState holder) {
        this.label = holder.label;
        this.summary = holder.summary;
        this.dirtyFlags = holder.dirtyFlags;
    }
}
