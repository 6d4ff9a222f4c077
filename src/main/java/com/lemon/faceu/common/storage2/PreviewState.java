/*
 * Holds a label, a summary and a dirtyFlags mask. The copy constructor copies all three.
 */
package com.lemon.faceu.common.storage2;

public class PreviewState {
    String label;
    String summary;
    int dirtyFlags;

    public PreviewState() {
    }

    public PreviewState(PreviewState holder) {
        this.label = holder.label;
        this.summary = holder.summary;
        this.dirtyFlags = holder.dirtyFlags;
    }
}
