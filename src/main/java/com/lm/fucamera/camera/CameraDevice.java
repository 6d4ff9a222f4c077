/*
 * Abstracts one camera. open(config, callback) reports either success, with a CaptureResult
 * snapshot, or failure through OpenCallback. After that, focus, metering, flash, zoom and
 * mirroring can be adjusted, and keyed parameters can be set or read. Frames arrive as GL texture
 * ids, and pictures arrive as bytes with their rotation.
 */
package com.lm.fucamera.camera;

import android.graphics.Point;

import com.lm.fucamera.controller.CaptureResult;

public interface CameraDevice {

    /**
     * The value is an untyped Object; CameraController passes boxed ints through it.
     */
    void setParameter(String key, Object value);

    interface OpenCallback {
        void onOpened(CameraDevice device, com.lm.fucamera.controller.CaptureResult result);

        void onOpenError();
    }

    interface FocusCallback {
        void onFocusChanged(boolean focused);
    }

    interface PictureCallback {
        void onPictureTaken(byte[] data, int rotation, CameraDevice camera);
        void onPictureError(Exception e);
    }

    interface FrameCallback {
        void onFrame(int texture, CameraDevice camera);
    }

    int getDisplayOrientation();

    boolean isOpened();

    boolean isPreviewing();

    /**
     * tapPoint is the centre of the request, and areaW/areaH give the size of the region around
     * it.
     */
    void setFocusArea(Point tapPoint, int areaW, int areaH);

    void setMeteringArea(Point tapPoint, int areaW, int areaH);

    void setFlashEnabled(boolean enable);

    void setZoom(float zoomRatio);

    void setMirrored(boolean mirrored);

    void open(CameraConfig config, OpenCallback callback);

    Object getParameter(String key);
}
