package com.lm.camerabase.detect;

import android.graphics.PointF;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * The face/hand detection result of one frame, in the coordinates of the frame it is handed with.
 * Face and hand action bits are raw detector bits: 1 << LM_TRACKING_HUMAN_* index, so a trigger
 * or gesture type N is active when bit N is set (mouth open is bit 1).
 */
public class FaceFrame {
    /**
     * Fixed slot counts from create. faceCount and handCount say how many leading slots hold data.
     */
    public static final int MAX_FACES = 5;
    public static final int MAX_HANDS = 5;

    public int faceCount;
    public FaceInfo[] faceInfos;
    public int handCount;
    public HandInfo[] hands;
    public FaceMeta meta;

    public long timestamp;
    public int faceAction;
    public int imageFormat;
    public float[] poseInfo;
    public float[] expressionInfo;
    public float[] gazeInfo;
    public int trackingId;
    public int frameFlags;
    /**
     * Reset and set change these rects in place and never replace them.
     */
    public Rect boundingBox = new Rect();
    public Rect faceRect = new Rect();
    public boolean handled;
    public boolean scaled;

    /** Native result handle and segmentation bitmap handed on to the effect engine. */
    public long cvResultHandle;
    public ByteBuffer cvBitmap;
    public int bitmapWidth;
    public int bitmapHeight;
    public Object extraInfo;

    public FaceFrame() {
    }

    /** A result with MAX_FACES face and MAX_HANDS hand slots. */
    public static FaceFrame create() {
        FaceFrame frame = new FaceFrame();
        frame.meta = new FaceMeta();
        frame.faceInfos = new FaceInfo[MAX_FACES];
        for (int i = 0; i < MAX_FACES; i++) {
            frame.faceInfos[i] = new FaceInfo();
        }
        frame.hands = new HandInfo[MAX_HANDS];
        for (int i = 0; i < MAX_HANDS; i++) {
            frame.hands[i] = new HandInfo();
        }
        return frame;
    }

    /**
     * Clears counts, handles and rects, but keeps timestamp, meta, the pose arrays and extraInfo.
     * Slot contents stay, but they fall outside the zero counts.
     */
    public void reset() {
        faceCount = 0;
        handCount = 0;
        faceAction = 0;
        cvResultHandle = 0;
        cvBitmap = null;
        bitmapWidth = 0;
        bitmapHeight = 0;
        boundingBox.setEmpty();
        faceRect.setEmpty();
        handled = false;
        scaled = false;
    }

    /** Copies counts, faces, hands and the other values of other into this result. */
    public void set(FaceFrame other) {
        faceCount = other.faceCount;
        handCount = other.handCount;
        // A frame built with the no-arg constructor has no meta, so one is made here to give
        // meta.set a target.
        if (meta == null) {
            meta = new FaceMeta();
        }
        meta.set(other.meta);
        timestamp = other.timestamp;
        faceAction = other.faceAction;
        imageFormat = other.imageFormat;
        // The pose, expression and gaze arrays, cvBitmap and extraInfo are shared with other, not
        // copied.
        poseInfo = other.poseInfo;
        expressionInfo = other.expressionInfo;
        gazeInfo = other.gazeInfo;
        trackingId = other.trackingId;
        frameFlags = other.frameFlags;
        boundingBox.set(other.boundingBox);
        faceRect.set(other.faceRect);
        handled = other.handled;
        scaled = other.scaled;
        cvResultHandle = other.cvResultHandle;
        cvBitmap = other.cvBitmap;
        bitmapWidth = other.bitmapWidth;
        bitmapHeight = other.bitmapHeight;
        extraInfo = other.extraInfo;
        // Copies only the first faceCount slots and stops at this frame's slot count. A frame
        // without slot arrays takes the counts but no faces.
        for (int i = 0; i < faceCount && faceInfos != null && other.faceInfos != null && i < faceInfos.length; i++) {
            faceInfos[i].set(other.faceInfos[i]);
        }
        for (int i = 0; i < handCount && hands != null && other.hands != null && i < hands.length; i++) {
            hands[i].set(other.hands[i]);
        }
    }

    /**
     * Null for an index outside 0..faceCount-1. Otherwise returns that face's live point array,
     * not a copy.
     */
    public PointF[] getFacePoints(int faceIndex) {
        if (faceInfos == null || faceIndex < 0 || faceIndex >= faceCount || faceIndex >= faceInfos.length) {
            return null;
        }
        return faceInfos[faceIndex].getPoints();
    }

    /**
     * True when any of the first faceCount faces has the bit set. bit is a mask such as 1 << 1 =
     * 2.
     */
    private boolean anyFaceAction(int bit) {
        for (int i = 0; i < faceCount && faceInfos != null && i < faceInfos.length; i++) {
            if ((faceInfos[i].action & bit) != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean anyHandAction(int bit) {
        // Same rule as anyFaceAction, over the first handCount hands.
        for (int i = 0; i < handCount && hands != null && i < hands.length; i++) {
            if ((hands[i].action & bit) != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isMouthOpen() {
        return anyFaceAction(1 << 1);
    }

    /** Trigger 5: mouth pout. */
    public boolean isTriggerType5Active() {
        return anyFaceAction(1 << 5);
    }

    /** Trigger 17: a fist. */
    public boolean isTriggerType17Active() {
        return anyHandAction(1 << 17);
    }

    /** OK sign. */
    public boolean hasGesture10() {
        return anyHandAction(1 << 10);
    }

    /** Palm. */
    public boolean hasGesture11() {
        return anyHandAction(1 << 11);
    }

    /** Thumb up. */
    public boolean hasGesture12() {
        return anyHandAction(1 << 12);
    }

    /** Thumb down. */
    public boolean hasGesture13() {
        return anyHandAction(1 << 13);
    }

    /** Rock. */
    public boolean hasGesture14() {
        return anyHandAction(1 << 14);
    }

    /** Namaste. */
    public boolean hasGesture15() {
        return anyHandAction(1 << 15);
    }
}
