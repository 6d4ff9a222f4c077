/*
 * Keeps one shared CameraInfo record for the whole process, and every public method locks on the
 * singleton. The apply* methods first pass their camera to attach, which starts an empty record
 * whenever a different non-null camera shows up, so values from an earlier camera don't carry
 * over. The record* methods write into whichever record is current. Readers only ever get copies.
 */
package com.lm.camerabase.camera;

import android.hardware.Camera;

/**
 * Keeps the CameraInfo of the camera in use. record* notes a value; apply* notes a value set on a
 * given camera (a camera other than the last one seen starts a fresh record).
 */
public class CameraInfoRecorder {
    private static final CameraInfoRecorder INSTANCE = new CameraInfoRecorder();

    private CameraInfo info = new CameraInfo();
    /**
     * Only compared by identity in attach; a null camera never replaces it.
     */
    private Camera camera;

    public static CameraInfoRecorder getInstance() {
        return INSTANCE;
    }

    /**
     * Copies under the lock, so callers get a consistent snapshot and cannot change the shared
     * record.
     */
    public synchronized CameraInfo getCameraInfo() {
        return info.copy();
    }

    /**
     * Not synchronized itself; it relies on being called only from the synchronized apply*
     * methods. The fresh record has every field at zero or false, so values not re-applied
     * afterwards read as zero.
     */
    private void attach(Camera c) {
        if (c != null && c != camera) {
            camera = c;
            info = new CameraInfo();
        }
    }

    public synchronized void applyCameraFacing(Camera c, boolean front) {
        attach(c);
        info.frontFacing = front;
    }

    public synchronized void recordFrontFacing(boolean front) {
        info.frontFacing = front;
    }

    public synchronized void recordMirrored(boolean mirrored) {
        info.mirrored = mirrored;
    }

    public synchronized void recordPreviewFormat(int format) {
        info.previewFormat = format;
    }

    public synchronized void applyPreviewFormat(Camera c, int format) {
        attach(c);
        info.previewFormat = format;
    }

    public synchronized void recordDisplayRotation(int rotation) {
        info.displayRotation = rotation;
    }

    public synchronized void applyDisplayRotation(Camera c, int rotation) {
        attach(c);
        info.displayRotation = rotation;
    }

    /**
     * size must be non-null; width and height are taken as given, with no check for zero or
     * negative values.
     */
    public synchronized void applyPreviewSize(Camera c, CameraSize.SizeInfo size) {
        attach(c);
        info.previewWidth = size.width;
        info.previewHeight = size.height;
    }

    public synchronized void recordPreviewWidth(int width) {
        info.previewWidth = width;
    }

    public synchronized void recordPreviewHeight(int height) {
        info.previewHeight = height;
    }

    public synchronized void applyPictureSize(Camera c, CameraSize.SizeInfo size) {
        attach(c);
        info.pictureWidth = size.width;
        info.pictureHeight = size.height;
    }
}
