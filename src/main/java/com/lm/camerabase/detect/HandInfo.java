package com.lm.camerabase.detect;

import android.graphics.Rect;

/**
 * One detected hand: id, rect and raw gesture bits (1 << LM_TRACKING_HUMAN_HAND_* index).
 */
public class HandInfo {
    public int handId;
    public Rect rect = new Rect();
    public int action;
    public float score;

    public void set(HandInfo other) {
        handId = other.handId;
        // Allocates a new Rect, so this hand never shares other's rect object.
        rect = new Rect(other.rect);
        action = other.action;
        score = other.score;
    }
}
