/*
 * Camera configuration that replaces the base defaults with device compatibility data where that
 * data is enabled. The two constructor flags become zslMode and hqPhotoMode, and setModes can
 * change them later. Picture size selection and getMaxSide both branch on those flags. getMaxSide
 * also uses queries to HqCaptureHelper. Preview size, buffer count, camera ids and display
 * orientation come from CompatConfig or CameraCompat, with the base class as fallback.
 */
package com.lemon.faceu.plugin.camera.render;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.lemon.faceu.common.compatibility.CameraCompat;
import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.plugin.camera.hqcapture.HqCaptureHelper;
import com.draletro.beauty.stats.EventReporter;
import com.lm.camerabase.utils.Logger;
import com.lm.fucamera.camera.DefaultCameraConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraParams extends DefaultCameraConfig {

    private boolean zslMode = false;
    private boolean hqPhotoMode = false;

    public CameraParams(boolean isFront, int mediaWidth, int mediaHeight, int maxPreviewFps, boolean useVideoStabilization, boolean antiShake) {
        // The base class gets the OR of both flags, so either mode alone turns its high-quality
        // path on.
        super(isFront, mediaWidth, mediaHeight, maxPreviewFps, useVideoStabilization || antiShake);
        zslMode = useVideoStabilization;
        hqPhotoMode = antiShake;
    }

    @Override
    public boolean isRecordingSupported() {
        return false;
    }

    @Override
    public Point getPreviewSize(boolean isFront, List<Point> previewSizes) {
        // A per-facing size from the config wins outright and is not checked against the sizes the
        // camera lists.
        if (isFront && CompatConfig.cameraInfo.frontPreviewSize.enable) {
            return new Point(CompatConfig.cameraInfo.frontPreviewSize.width, CompatConfig.cameraInfo.frontPreviewSize.height);
        } else if (!isFront && CompatConfig.cameraInfo.backPreviewSize.enable) {
            return new Point(CompatConfig.cameraInfo.backPreviewSize.width, CompatConfig.cameraInfo.backPreviewSize.height);
        } else {
            return super.getPreviewSize(isFront, previewSizes);
        }
    }

    @Override
    public int getDisplayOrientation(int firstOpenCameraId) {
        int degrees = 0;
        int cameraDegree = CameraCompat.getInstance().getCameraOrientation(firstOpenCameraId);
        WindowManager wm = (WindowManager)AppContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        // If the window service is missing, or the rotation is not one of the four constants,
        // degrees stays 0.
        if (wm != null) {
            switch (wm.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
        }

        int result;
        // Adding 360 keeps the result non-negative. For example, camera 90 and display 270 gives
        // (90 - 270 + 360) % 360 = 180, and camera 270 with display 0 gives 270.
        result = (cameraDegree - degrees + 360) % 360;


        // A result of 0 or 180 means the sensor is not at a right angle to the display, so the
        // device model is reported for tracking.
        if (0 == result || 180 == result) {
            Map<String, String> map = new HashMap<>();
            map.put("device", Build.MANUFACTURER + " : " + Build.MODEL);
            EventReporter.report("special_camera_rotation_device", map);
        }

        return result;
    }

    @Override
    public int getFrontCameraId() {
        return CameraCompat.sInstance.queryFrontCameraId();
    }

    @Override
    public int getBackCameraId() {
        return CameraCompat.sInstance.queryBackCameraId();
    }

    @Override
    public int getPreviewBufferCount() {
        int previewBufferCount = CompatConfig.cameraInfo.previewBufferCount;
        // A negative config value means "unset" and falls back to 3 buffers; zero passes through
        // unchanged.
        if (previewBufferCount < 0) {
            previewBufferCount = 3;
        }

        return previewBufferCount;
    }

    /**
     * Returns the first listed size whose aspect ratio exactly equals the preview's and whose
     * longer side is at most defaultPictureSize. If none fits the cap, it returns the last ratio
     * match, and null if no size matches. For example, preview 1280x720, sizes [4000x2250,
     * 1920x1080] and a cap of 2048 gives 1920x1080.
     */
    private Point findMatchingPictureSize(boolean isFront, List<Point> pictureSizes, Point previewSize) {

        float targetRatio = previewSize.x * 1.f / previewSize.y;
        int maxSize = CompatConfig.cameraInfo.defaultPictureSize;

        Logger.i("FuCameraParams", "pictureSizes defaultPictureSize: %s", CompatConfig.cameraInfo.defaultPictureSize);
        Point lastPoint = null;
        for (Point point : pictureSizes) {
            Logger.i("FuCameraParams", "pictureSizes size: [%s, %s]", point.x, point.y);
            float ratio = point.x * 1.f / point.y;
            if (ratio != targetRatio) {
                continue;
            }
            lastPoint = point;
            if (Math.max(point.x, point.y) > maxSize) {
                continue;
            }
            Logger.i("FuCameraParams", "pictureSizes match size: [%s, %s]", point.x, point.y);
            return point;
        }
        return lastPoint;
    }

    @Override
    public Point getPictureSize(boolean isFront, List<Point> pictureSizes, Point previewSize) {
        // zsl mode defers to the base class, the plain mode uses the capped ratio match, and
        // anti-shake mode searches a fixed size band.
        if (zslMode) {
            return super.getPictureSize(isFront, pictureSizes, previewSize);
        } else if (!hqPhotoMode) {
            return findMatchingPictureSize(isFront, pictureSizes, previewSize);
        } else {
            // 在 1440~1920 范围内查找比例匹配且宽度最小的分辨率
            Point matchSize = null;
            // Candidates must have a longer side from 1440 to 1920 inclusive and the exact preview
            // ratio; the smallest width wins, and ties keep the earlier size. For example, preview
            // 1440x1080 with sizes [1920x1440, 1600x1200] picks 1600x1200.
            float targetRatio = previewSize.x * 1.f / previewSize.y;
            for (Point point : pictureSizes) {
                Logger.i("FuCameraParams", "pictureSizes size: [%s, %s]", point.x, point.y);
                if (Math.max(point.x, point.y) < 1440 || Math.max(point.x, point.y) > 1920) {
                    continue;
                }

                float ratio = point.x * 1.f / point.y;
                if (ratio != targetRatio) {
                    continue;
                }

                if (null == matchSize) {
                    matchSize = point;
                } else if (point.x < matchSize.x) {
                    matchSize = point;
                }
            }

            if (matchSize != null) {
                Logger.i("FuCameraParams", "calcPictureSize previewSize: [%s, %s], matchSize: [%s, %s]", previewSize.x, previewSize.y, matchSize.x, matchSize.y);
            } else {
                Logger.i("FuCameraParams", "calcPictureSize unsupport photo mode~~");
            }

            // Clearing the flag makes isHighQualityConfigured depend on zslMode alone from now on;
            // the caller receives null.
            if (null == matchSize) {
                hqPhotoMode = false;
            }
            return matchSize;
        }
    }

    @Override
    protected int getMaxSide() {
        boolean isSupportHq = isHighQualityConfigured();
        boolean isSupportZsl = isZslSupported();
        boolean isSupportHqWithXType = isHqSupported();

        int maxSide = CompatConfig.cameraInfo.hqMaxSide;

        // Priority order: without high quality, the default picture size applies. Otherwise the X
        // type caps at 1920, then the 3X type uses hq3xMaxSide, and anything else uses hqMaxSide.
        if (!isSupportHq) {
            maxSide = CompatConfig.cameraInfo.defaultPictureSize;
        } else if (isSupportHqWithXType) {
            maxSide = 1920;
        } else if (isSupportZsl) {
            maxSide = CompatConfig.cameraInfo.hq3xMaxSide;
        }

        Log.d("FuCameraParams", "isSupportHqTakePicture: " + isSupportHq + "   capture: " + maxSide);

        return maxSide;
    }

    private boolean isZslSupported() {
        return HqCaptureHelper.isHqWith3XType();
    }

    private boolean isHqSupported() {
        return HqCaptureHelper.isHqWithXType();
    }

    public void setModes(boolean zslMode, boolean antiShakeMode) {
        this.zslMode = zslMode;
        this.hqPhotoMode = antiShakeMode;
    }

    @Override
    public boolean isHighQualityConfigured() {
        return zslMode || hqPhotoMode;
    }

    @Override
    public boolean isHighQualityEnabled() {
        // Support is looked up in the compatibility config, keyed on the base-class isEnabled()
        // value, which the log labels as front.
        boolean isSupportZsl = CompatConfig.cameraInfo.isSupportZsl(isEnabled());
        Log.i("FuCameraParams", "isSupportZsl: " + isSupportZsl + ", front: " + isEnabled());
        return isSupportZsl;
    }

    @Override
    public void setPreviewOffset(Point point, int actualPreviewWidth) {
        // Only a missing offset point together with a preview width of exactly 1920 sets the video
        // capture type to 1; every other call does nothing.
        if (null == point && 1920 == actualPreviewWidth) {
            HqCaptureHelper.setHqWithVideoType(1);
        }
    }
}
