package com.lm.camerabase.detect;

/**
 * Conditions of the image a face result was detected on.
 */
public class FaceMeta {
    public int imageWidth;
    public int imageHeight;
    /** Clockwise rotation of the detected image relative to the display, in degrees. */
    public int rotation;
    public boolean mirrored;
    /** Device direction (0..3) from the OrientationProvider at detection time. */
    public int direction;

    public void set(FaceMeta other) {
        // A null source leaves every value unchanged instead of zeroing it.
        if (other == null) {
            return;
        }
        imageWidth = other.imageWidth;
        imageHeight = other.imageHeight;
        rotation = other.rotation;
        mirrored = other.mirrored;
        direction = other.direction;
    }
}
