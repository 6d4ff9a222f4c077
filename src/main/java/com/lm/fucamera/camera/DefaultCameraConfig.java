/*
 * Chooses settings for the android.hardware.Camera API. Camera ids and orientation come from a
 * static, process-wide CameraInfo cache that is filled on first use. Preview size, fps and picture
 * size are picked from the supported lists against the limits passed to the constructor. Front and
 * back ids are resolved once and kept in static fields, so every instance shares them. The
 * optional hooks (extra parameters, callbacks, preview offset) do nothing or return null, and
 * subclasses can change the picture side cap through getMaxSide.
 */
package com.lm.fucamera.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.SparseArray;
import android.view.Surface;
import android.view.WindowManager;

import com.lm.camerabase.config.AppContext;
import com.lm.camerabase.utils.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DefaultCameraConfig implements CameraConfig {
    private static final String TAG = "DefaultCameraParameters";

    /**
     * -1 means not yet looked up; these fields are static, so the first lookup is reused by every
     * instance.
     */
    private static int frontCameraId = -1;
    private static int backCameraId = -1;
    /**
     * Maps camera id to CameraInfo; an id whose lookup threw during loading is absent.
     */
    private static SparseArray<Camera.CameraInfo> cameraInfoCache;

    private final boolean enabled;
    private final boolean highQuality;
    /**
     * mMaxWidth * mMaxHeight caps the preview area, and the pair is also the shape target in
     * getPreviewSize.
     */
    private final int mMaxWidth;
    private final int mMaxHeight;
    /**
     * Highest preview rate getPreviewFps may pick.
     */
    private final int maxFps;

    public DefaultCameraConfig(boolean enable, int mediaWidth, int mediaHeight, int maxPreviewFps,
                               boolean enableHighQuality) {
        enabled = enable;
        mMaxWidth = mediaWidth;
        mMaxHeight = mediaHeight;
        maxFps = maxPreviewFps;
        highQuality = enableHighQuality;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int getFrontCameraId() {
        if (frontCameraId == -1) {
            frontCameraId = findCameraId(true);
        }

        return frontCameraId;
    }

    /**
     * Returns the first cached id, in ascending key order, whose facing matches. When none matches
     * it returns 0, so a device without a front camera reports 0 as its front id.
     */
    private int findCameraId(boolean front) {
        int cameraId = 0;
        loadCameraInfos();
        for (int i = 0; i < cameraInfoCache.size(); i++) {
            int id = cameraInfoCache.keyAt(i);
            Camera.CameraInfo cameraInfo = cameraInfoCache.get(id);
            int facing = (front ? CameraInfo.CAMERA_FACING_FRONT : CameraInfo.CAMERA_FACING_BACK);
            if (facing == cameraInfo.facing) {
                cameraId = id;
                break;
            }
        }

        return cameraId;
    }

    @Override
    public int getBackCameraId() {
        if (backCameraId == -1) {
            backCameraId = findCameraId(false);
        }

        return backCameraId;
    }

    @Override
    public int getDisplayOrientation(int cameraId) {
        CameraInfo cameraInfo = getCameraInfo(cameraId);
        // A camera whose info cannot be read counts as sensor orientation 0.
        int rotation = null == cameraInfo ? 0 : cameraInfo.orientation;

        WindowManager windowManager = (WindowManager) AppContext.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        int i = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : 0;

        // Converts the Surface rotation constant to degrees; an unknown value counts as 0.
        switch (i) {
            case Surface.ROTATION_0:
                i = 0;
                break;
            case Surface.ROTATION_90:
                i = 90;
                break;
            case Surface.ROTATION_180:
                i = 180;
                break;
            case Surface.ROTATION_270:
                i = 270;
                break;
            default:
                i = 0;
                break;
        }
        // Sensor orientation minus screen rotation, kept in 0..359. For example, sensor 90 with
        // ROTATION_90 gives (90 - 90 + 360) % 360 = 0, and sensor 270 with ROTATION_0 gives 270.
        int displayOrientation = (rotation - i + 360) % 360;
        Logger.i(TAG, "cameraId: %d, rotation: %d, dRotation: %s", cameraId, rotation, displayOrientation);
        return displayOrientation;
    }

    @Override
    public Point getPreviewSize(boolean front, List<Point> supportedSizes) {
        Point maxSize = null;

        // Among sizes whose area fits the cap, keeps the one with the lowest computeRatioDiff
        // score; on a tie the earlier size stays.
        if (supportedSizes != null && supportedSizes.size() > 0) {
            int minRatioDiff = Integer.MAX_VALUE;
            for (Point size : supportedSizes) {
                Logger.i(TAG, "supportPreview, width: %d, height: %d", size.x, size.y);
                if (size.y * size.x <= mMaxHeight * mMaxWidth) {
                    // The target is passed as (mMaxHeight, mMaxWidth), so a landscape size such as
                    // 1280x720 scores 0 against a cap built with width 720 and height 1280.
                    int diff = computeRatioDiff(size.x, size.y, mMaxHeight, mMaxWidth);
                    Logger.d(TAG, "diff: " + diff);
                    if (null == maxSize || diff < minRatioDiff) {
                        maxSize = new Point(size.x, size.y);
                        minRatioDiff = diff;
                    }
                }
            }
        }

        // No size fits the area cap, so the caller's list is sorted in place by ascending area and
        // the element at index size/2 is taken. For example, the list is sorted by area and index
        // 2 is taken from either five or four sizes.
        if (maxSize == null && supportedSizes != null && supportedSizes.size() > 0) {
            Collections.sort(supportedSizes, new Comparator<Point>() {
                @Override
                public int compare(Point lhs, Point rhs) {
                    int left = lhs.x * lhs.y;
                    int right = rhs.x * rhs.y;
                    return left - right;
                }
            });
            Point middle = supportedSizes.get(supportedSizes.size() / 2);
            maxSize = new Point(middle.x, middle.y);
        }
        Logger.i(TAG, "calcPreviewSize: " + maxSize);

        return maxSize;
    }

    @Override
    public int getPreviewFps(boolean front, List<Integer> supportedPreviewFps) {
        int fps = -1;

        if (supportedPreviewFps != null && supportedPreviewFps.size() > 0) {
            for (Integer fpsNum : supportedPreviewFps) {
                Logger.d(TAG, "supportPreviewFrameRate, rate: " + fpsNum);
                // Keeps the largest rate not above maxFps. For example, [15, 24, 30] with maxFps
                // 25 gives 24. The result stays -1 when the list is null or empty, or when every
                // rate exceeds maxFps.
                if (fpsNum <= maxFps && (-1 == fps || fpsNum > fps)) {
                    fps = fpsNum;
                }
            }
        }
        Logger.i(TAG, "calcPreviewFps, fps: " + fps);

        return fps;
    }

    @Override
    public void setPreviewOffset(Point offset, int rotation) {
        // Intentionally empty.
    }

    @Override
    public Point getPictureSize(boolean front, List<Point> supportedSizes, Point previewSize) {
        Point highQualitySize = null;
        int maxSide = getMaxSide();
        // previewSize and supportedSizes must both be non-null, since neither is checked.
        float previewRatio = ((float) previewSize.x) / previewSize.y;

        Logger.i(TAG, "maxSide: " + maxSide);
        // try to find larger size
        for (Point size : supportedSizes) {
            Logger.i(TAG, "calcPictureSize support picture size: [%s, %s]",
                    size.x, size.y);
            int sidePixel = Math.max(size.x, size.y);
            if (sidePixel <= maxSide) {
                // Needs the exact same float ratio: 1920x1080 matches a 1280x720 preview, because
                // both divide to the float nearest 16/9, but nearby ratios do not.
                if (((float) size.x) / size.y == previewRatio) {
                    // Among matching sizes, the widest wins.
                    if (highQualitySize == null
                            || size.x > highQualitySize.x) {
                        highQualitySize = size;
                    }
                }
            }
        }

        // A match smaller than the preview on either side is discarded. For example, a 1280x720
        // preview whose only match is 960x540 gives null, meaning no high-quality size.
        if (highQualitySize == null || highQualitySize.x < previewSize.x
                || highQualitySize.y < previewSize.y) {
            highQualitySize = null;
            Logger.i(TAG, "calcPictureSize unsupport high quality~~");
        } else {
            Logger.i(TAG, "calcPictureSize previewSize: [%s, %s], matchSize: [%s, %s]",
                    previewSize.x, previewSize.y, highQualitySize.x, highQualitySize.y);
        }

        return highQualitySize;
    }

    @Override
    public Map<String, String> getExtraParameters(CameraDevice cameraDevice) {
        return null;
    }

    @Override
    public int getPreviewBufferCount() {
        return 3;
    }

    @Override
    public int getTakePictureDelay() {
        return 0;
    }

    @Override
    public StateCallback getStateCallback() {
        return null;
    }

    @Override
    public StartCallback getStartCallback() {
        return null;
    }

    @Override
    public boolean isRecordingSupported() {
        return true;
    }

    @Override
    public boolean isHighQualityEnabled() {
        return isHighQualityConfigured();

    }

    public boolean isHighQualityConfigured() {
        return highQuality;
    }

    /**
     * Lower means closer: 1000 times the aspect-ratio difference, plus the width and height
     * differences, truncated to int. For example, 1280x720 against 1920x1080 scores 0 + 640 + 360
     * = 1000. 1280x960 against 1920x1080 scores about 444.4 + 640 + 120, truncated to 1204.
     */
    private int computeRatioDiff(double side1, double side2, double side3,
                                 double side4) {
        return (int) (Math.abs(1000 * (side1 / side2 - side3 / side4))
                + Math.abs(side1 - side3) + Math.abs(side2 - side4));
    }

    /**
     * Checks the shared cache first. An id missing from it is queried again and stored on success;
     * the method returns null if that query throws.
     */
    private CameraInfo getCameraInfo(int id) {
        loadCameraInfos();

        CameraInfo cachedCameraInfo = cameraInfoCache.get(id);
        if (null == cachedCameraInfo) {
            try {
                CameraInfo cameraInfo = new CameraInfo();
                Camera.getCameraInfo(id, cameraInfo);
                cachedCameraInfo = cameraInfo;
                cameraInfoCache.put(id, cameraInfo);
            } catch (Throwable e) {
                Logger.w(TAG, "getCameraInfo id: " + id + " error, " + e);
            }
        }

        return cachedCameraInfo;
    }

    /**
     * Fills the static cache only once, with ids 0 to getNumberOfCameras() - 1. An id whose query
     * throws is logged and skipped rather than stopping the loop.
     */
    private synchronized void loadCameraInfos() {
        if (cameraInfoCache == null) {
            cameraInfoCache = new SparseArray<>();
            int cameraNum = Camera.getNumberOfCameras();
            for (int i = 0; i < cameraNum; i++) {
                try {
                    CameraInfo cameraInfo = new CameraInfo();
                    Camera.getCameraInfo(i, cameraInfo);
                    cameraInfoCache.put(i, cameraInfo);
                } catch (Throwable e) {
                    Logger.w(TAG, "getCameraInfo id: " + i + " error, " + e);
                }
            }
        }
    }

    /**
     * Longest picture side that getPictureSize accepts; subclasses may override it.
     */
    protected int getMaxSide() {
        return 1920;
    }
}
