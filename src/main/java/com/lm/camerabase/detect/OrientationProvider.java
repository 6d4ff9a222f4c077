package com.lm.camerabase.detect;

/**
 * The device direction as quarter turns: 0 upright, 1 left side down, 2 upside down, 3 right side
 * down.
 */
public interface OrientationProvider {
    /**
     * Returns 0..3. FaceMeta.direction keeps the value seen at detection time.
     */
    int getDirection();
}
