package com.lm.cvlib.common;

/**
 * A detected rectangle in image pixels: left, top, right, bottom (filled by the native detector).
 */
public class TTRect {
    /**
     * Edges, not a size: width is right - left. setRect does not order or check them.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;

    public void setRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "[" + left + "," + top + "," + right + "," + bottom + "]";
    }
}
