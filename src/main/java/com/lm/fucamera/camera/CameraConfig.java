/*
 * Declares the settings a CameraDevice is opened with: camera ids, display orientation, how to
 * choose preview size, preview fps and picture size from the lists the hardware supports, extra
 * string parameters, buffer count and capture delay. It also supplies optional callbacks for
 * device prepare/release and start.
 */
package com.lm.fucamera.camera;

import android.graphics.Point;

import java.util.List;
import java.util.Map;

public interface CameraConfig {
    interface StateCallback {
        void onPrepare(CameraDevice cameraDevice);
        void onRelease(CameraDevice cameraDevice);
    }

    interface StartCallback {
        void onStart(CameraDevice cameraDevice);
    }

    boolean isEnabled();

    int getFrontCameraId();

    int getBackCameraId();

    int getDisplayOrientation(int cameraId);

    /**
     * Implementations return one size chosen from supportedSizes; DefaultCameraConfig returns null
     * only when the list is null or empty.
     */
    Point getPreviewSize(boolean isFrontCamera, List<Point> supportedSizes);

    int getPreviewFps(boolean isFrontCamera, List<Integer> supportedPreviewFps);

    void setPreviewOffset(Point offset, int rotation);

    /**
     * May return null; DefaultCameraConfig does so when no supported size matches the preview's
     * aspect ratio and is at least as large as the preview.
     */
    Point getPictureSize(boolean isFrontCamera, List<Point> supportedSizes, Point previewSize);

    Map<String, String> getExtraParameters(CameraDevice cameraDevice);

    int getPreviewBufferCount();

    /** Milliseconds a picture is taken after the request when zsl is off. */
    int getTakePictureDelay();

    StateCallback getStateCallback();

    StartCallback getStartCallback();

    boolean isRecordingSupported();

    boolean isHighQualityEnabled();
}
