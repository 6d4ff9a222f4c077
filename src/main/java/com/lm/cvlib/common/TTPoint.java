package com.lm.cvlib.common;

/**
 * A detected landmark point in image pixels (filled by the native detector).
 */
public class TTPoint {
    /**
     * Public so the native detector can write the fields directly; the getters and setters use the
     * same fields.
     */
    public float x;
    public float y;

    /**
     * Leaves the point at (0,0).
     */
    public TTPoint() {
    }

    public TTPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
