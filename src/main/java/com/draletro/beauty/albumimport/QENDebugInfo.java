package com.draletro.beauty.albumimport;

/**
 * Render order of the chain's slots: the keys of a selection (SparseArray of CameraParams) are
 * render orders, and a slot draws at the order of its own number, so slot 15 (brows) draws after
 * every key up to 15.
 */
public class QENDebugInfo {

    /**
     * The order is the slot number itself: slot 15 draws at 15.
     */
    public static int getRenderOrder(int slot) {
        return slot;
    }
}
