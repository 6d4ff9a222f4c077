/*
 * Stores optional fine landmarks for one face: eye, eyebrow, lip and iris contours, each kept in a
 * fixed-size point array, with flags telling which groups are filled. Every private setter goes
 * through setPoint, which checks the index against the target array and then either creates the
 * point or updates it in place.
 */
package com.lm.cvlib.common;

public class TTFaceInfoExtra {
    /**
     * The arrays are allocated whether or not these flags are set, so a false flag leaves that
     * group's slots null or holding earlier values.
     */
    public boolean hasEye;
    public boolean hasEyebrow;
    public boolean hasLips;
    public boolean hasIris;

    /**
     * 左眼
     */
    public TTPoint[] eyeLeft = new TTPoint[EYE_POINT_COUNT];
    /**
     * 右眼
     */
    public TTPoint[] eyeRight = new TTPoint[EYE_POINT_COUNT];

    /**
     * 左眉毛
     */
    public TTPoint[] eyebrowLeft = new TTPoint[EYEBROW_POINT_COUNT];

    /**
     * 右眉毛
     */
    public TTPoint[] eyebrowRight = new TTPoint[EYEBROW_POINT_COUNT];

    /**
     * 唇部边界点
     */
    public TTPoint[] lips = new TTPoint[LIP_POINT_COUNT];

    /**
     * 左瞳孔
     */
    public TTPoint[] irisLeft = new TTPoint[IRIS_POINT_COUNT];

    /**
     * 右瞳孔
     */
    public TTPoint[] irisRight = new TTPoint[IRIS_POINT_COUNT];

    /**
     * 眼部边界点数
     */
    public static final int EYE_POINT_COUNT = 22;

    /**
     * 眉毛边界点数
     */
    public static final int EYEBROW_POINT_COUNT = 13;


    /**
     * 唇部边界点数
     */
    public static final int LIP_POINT_COUNT = 64;

    /**
     * 瞳孔区域点数
     */
    public static final int IRIS_POINT_COUNT = 20;


    private void setEyeRight(int index, float x, float y) {
        setPoint(eyeRight, index, x, y);
    }

    private void setEyeLeft(int index, float x, float y) {
        setPoint(eyeLeft, index, x, y);
    }

    private void setEyebrowRight(int index, float x, float y) {
        setPoint(eyebrowRight, index, x, y);
    }

    private void setEyebrowLeft(int index, float x, float y) {
        setPoint(eyebrowLeft, index, x, y);
    }

    private void setLips(int index, float x, float y) {
        setPoint(lips, index, x, y);
    }

    private void setIrisRight(int index, float x, float y) {
        setPoint(irisRight, index, x, y);
    }

    private void setIrisLeft(int index, float x, float y) {
        setPoint(irisLeft, index, x, y);
    }

    /**
     * Out-of-range indices return without writing, e.g. index 22 on an eye array of 22 points is
     * ignored.
     */
    private void setPoint(TTPoint[] tARRAY, int index, float x, float y) {
        if (index < 0 || index >= tARRAY.length) {
            return;
        }
        TTPoint point = tARRAY[index];
        if (point == null) {
            // The first write allocates a point, and later writes change the same object, so
            // earlier references see the new coordinates.
            tARRAY[index] = new TTPoint(x, y);
        } else {
            point.setX(x);
            point.setY(y);
        }
    }
}
