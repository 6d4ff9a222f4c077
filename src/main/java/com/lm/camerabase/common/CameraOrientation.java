package com.lm.camerabase.common;

/**
 * Clockwise rotation of an image in quarter turns.
 */
public enum CameraOrientation {
    NORMAL(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    private final int degrees;

    CameraOrientation(int degrees) {
        this.degrees = degrees;
    }

    public int asInt() {
        return degrees;
    }

    /** Degrees (any multiple of 90, negatives allowed) to an orientation; others give NORMAL. */
    public static CameraOrientation fromValue(int degrees) {
        // Normalises into 0..359 first, because Java's % keeps the sign. For example, -90 gives
        // (-90 % 360 + 360) % 360 = 270.
        int d = ((degrees % 360) + 360) % 360;
        switch (d) {
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                return NORMAL;
        }
    }

    /** android.view.Surface ROTATION_* (0..3) to an orientation. */
    public static CameraOrientation fromRotation(int surfaceRotation) {
        // ROTATION_90 (1) becomes 90 degrees.
        return fromValue(surfaceRotation * 90);
    }
}
