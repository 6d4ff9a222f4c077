/*
 * Holds a fixed-size copy of one frame's bytes, with the camera and size it came with, so the
 * source array can be given back at once.
 */
package com.lm.fucamera.camera;

import android.hardware.Camera;

/**
 * A copied NV21 preview frame and the camera it came from.
 */
public class YuvBuffer {
    private Camera camera;
    private byte[] data;
    int width;
    int height;

    YuvBuffer(int size) {
        data = new byte[size];
    }

    void fill(Camera camera, byte[] src, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        // Only the smaller of the two lengths is copied, so extra source bytes are dropped.
        System.arraycopy(src, 0, data, 0, Math.min(src.length, data.length));
    }

    public Camera getCamera() {
        return camera;
    }

    public byte[] getData() {
        return data;
    }
}
