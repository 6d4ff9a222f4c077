package com.lemon.faceu.common.compatibility;

import android.hardware.Camera;
import android.util.SparseArray;

/**
 * The device's cameras as the system reports them: which id faces front or back and how each
 * sensor is turned. Looked up once and kept.
 */
public class CameraCompat {
    public static final CameraCompat sInstance = new CameraCompat();

    private SparseArray<Camera.CameraInfo> cameraInfos;

    public static CameraCompat getInstance() {
        return sInstance;
    }

    /** The sensor's clockwise turn in degrees for this camera, 0 for an unknown id. */
    public synchronized int getCameraOrientation(int cameraId) {
        Camera.CameraInfo info = getCameraInfos().get(cameraId);
        return info == null ? 0 : info.orientation;
    }

    /** The first front-facing camera, or 0 when the device has none. */
    public synchronized int queryFrontCameraId() {
        return queryCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /** The first back-facing camera, or 0 when the device has none. */
    public synchronized int queryBackCameraId() {
        return queryCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private int queryCameraId(int facing) {
        SparseArray<Camera.CameraInfo> infos = getCameraInfos();
        for (int i = 0; i < infos.size(); i++) {
            if (infos.valueAt(i).facing == facing) {
                return infos.keyAt(i);
            }
        }
        return 0;
    }

    private SparseArray<Camera.CameraInfo> getCameraInfos() {
        if (cameraInfos == null) {
            cameraInfos = new SparseArray<>();
            int count = Camera.getNumberOfCameras();
            for (int i = 0; i < count; i++) {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    cameraInfos.put(i, info);
                } catch (RuntimeException e) {
                    // a camera the system cannot describe is left out
                }
            }
        }
        return cameraInfos;
    }
}
