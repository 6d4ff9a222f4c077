/*
 * Mutable public-field snapshot of camera state passed on open: flags, rotation, facing, and
 * preview and picture sizes.
 */
package com.lm.fucamera.controller;

import android.graphics.Point;

public class CaptureResult {
    public boolean ready;
    public boolean flashOn;
    public boolean stabilized;
    public boolean autoFocused;

    public int rotation;
    public boolean mirrored;
    public boolean frontFacing;

    public Point pictureSize;
    public Point previewSize;

}
