/*
 * Holds one face's result in point arrays and a Rect that are allocated once and never replaced.
 * set copies coordinates into them instead of sharing references, so a frame result can be
 * refilled in place without allocation. Arrays returned by getPoints and the Rect from getRect are
 * live views that change on the next set.
 */
package com.lm.camerabase.detect;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * One detected face: 106 landmark points plus the eye, lip and contour point sets, rect, id,
 * score, pose and its raw action bits (1 << LM_TRACKING_HUMAN_* index).
 */
public class FaceInfo {
    public static final int POINT_COUNT = 106;
    public static final int EYE_POINT_COUNT = 13;
    public static final int LIP_POINT_COUNT = 22;
    public static final int CONTOUR_POINT_COUNT = 64;

    /**
     * Arrays are final and fixed-length; only the PointF contents change.
     */
    public final PointF[] facePoints = newPoints(POINT_COUNT);
    public final PointF[] leftEye = newPoints(EYE_POINT_COUNT);
    public final PointF[] rightEye = newPoints(EYE_POINT_COUNT);
    public final PointF[] lipOuter = newPoints(LIP_POINT_COUNT);
    public final PointF[] lipInner = newPoints(LIP_POINT_COUNT);
    public final PointF[] contourBase = newPoints(CONTOUR_POINT_COUNT);

    /**
     * getRect hands out this object itself; changing it changes the face.
     */
    private final Rect rect = new Rect();
    private int faceId;
    private float score;
    private float yaw;
    private float pitch;
    private float roll;
    /**
     * Public and written directly by callers; FaceFrame tests bits such as 1 << 1 against it.
     */
    public int action;

    /**
     * Fills every slot, so no array here ever holds a null point.
     */
    private static PointF[] newPoints(int count) {
        PointF[] points = new PointF[count];
        for (int i = 0; i < count; i++) {
            points[i] = new PointF();
        }
        return points;
    }

    /**
     * Returns the live array, not a copy.
     */
    public PointF[] getPoints() {
        return facePoints;
    }

    public int getFaceId() {
        return faceId;
    }

    public void setFaceId(int faceId) {
        this.faceId = faceId;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public Rect getRect() {
        return rect;
    }

    /**
     * Copies the four edges into the existing Rect, so earlier getRect references see the new
     * values.
     */
    public void setRect(int left, int top, int right, int bottom) {
        rect.set(left, top, right, bottom);
    }

    public void setPose(float yaw, float pitch, float roll) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    /** Copies every value of other into this face. */
    public void set(FaceInfo other) {
        copyPoints(other.facePoints, facePoints);
        copyPoints(other.leftEye, leftEye);
        copyPoints(other.rightEye, rightEye);
        copyPoints(other.lipOuter, lipOuter);
        copyPoints(other.lipInner, lipInner);
        copyPoints(other.contourBase, contourBase);
        rect.set(other.rect);
        faceId = other.faceId;
        score = other.score;
        yaw = other.yaw;
        pitch = other.pitch;
        roll = other.roll;
        action = other.action;
    }

    /**
     * Copies min(from.length, to.length) points. With the sizes built here, lengths always match,
     * e.g. 106 to 106. With a shorter source, the extra target points keep their old values. Both
     * arrays need non-null entries.
     */
    private static void copyPoints(PointF[] from, PointF[] to) {
        for (int i = 0; i < from.length && i < to.length; i++) {
            to[i].set(from[i].x, from[i].y);
        }
    }
}
