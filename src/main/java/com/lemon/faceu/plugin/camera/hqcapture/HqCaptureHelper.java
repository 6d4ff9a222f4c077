/*
 * Logs high-quality capture results and demotes the capture mode when 2x captures run slow. All
 * state is static: a counter of consecutive slow successes and the last bitmap size, which is used
 * only for logging. On success with the x-type flag set, onCaptureResult logs the capture as "1X"
 * and resets the counter. Otherwise it counts captures slower than 2500 ms, and when the 2x flag
 * is set and the counter reaches 1, it switches the flags to x-type only and sets picture size
 * 1920 on the camera controller. The flags are ints in account settings, where 1 means set, and
 * each setter flushes after its write.
 */
package com.lemon.faceu.plugin.camera.hqcapture;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lm.fucamera.controller.CameraController;

public class HqCaptureHelper {
    private static String TAG = "HqCaptureHelper";
    private static long elapsedTimeThreshold = 2500L;
    private static int pendingCount = 1;
    /**
     * With a threshold of 1, a single slow 2x capture triggers demotion.
     */
    private static int elapsedCountThreshold = 1;
    /**
     * Consecutive slow successes. A fast success or an x-type success resets it; failures leave it
     * unchanged.
     */
    private static int elapsedCount = 0;

    private static int bitmapWidth;
    private static int bitmapHeight;

    public static void setBitmapSize(int w, int h) {
        bitmapWidth = w;
        bitmapHeight = h;
        Logger.i(TAG, "sBitmapW: " + bitmapWidth + "   sBitmapH: " + bitmapHeight);
    }

    public static void onCaptureResult(boolean success, long cost, CameraController cameraController) {

        if (!success) {
            logCapture(success, cost);
        } else {
            // if with x type, return;
            if (isHqWithXType()) {
                logCaptureWithType(success, cost, 3);
                elapsedCount = 0;
                return;
            }

            // if with 2x type
            boolean hasHqWith2xType = isHqWith2XType();

            // A cost of 2600 makes the count 1, which meets the threshold; a cost of 2400 resets
            // it to 0. Counting happens even when the 2x flag is off.
            if (cost > elapsedTimeThreshold) {
                elapsedCount++;
            } else {
                elapsedCount = 0;
            }

            if (hasHqWith2xType) {
                if (elapsedCount >= elapsedCountThreshold) {
                    // After the reset, isHqWithXType is true, so the next success takes the early
                    // x-type return and clears the counter.
                    HqCaptureHelper.resetHqTypes();
                    HqCaptureHelper.applyPictureSize(cameraController, 1920);
                }
                // Logs "2X" even when this same call has just demoted the mode.
                logCaptureWithType(success, cost, 2);
            }

            Logger.d(TAG, "isHqCaptureWith2XType: " + hasHqWith2xType + "  sElapsedTimeCount: " + elapsedCount);
        }
    }

    /**
     * None of the setters here write this key.
     */
    public static boolean isHqWith3XType() {
        return AppContext.getInstance().getAccount().getSettings().getInt("user_high_quality_with_3x_type", 0) == 1;
    }

    public static boolean isHqWithXType() {
        return AppContext.getInstance().getAccount().getSettings().getInt("user_high_quality_with_x_type", 0) == 1;
    }

    public static boolean isHqWith2XType() {
        return AppContext.getInstance().getAccount().getSettings().getInt("user_high_quality_with_2x_type", 0) == 1;
    }

    public static boolean isHqWithVideoType() {
        return AppContext.getInstance().getAccount().getSettings().getInt("user_high_quality_with_video_type", 0) == 1;
    }

    public static void setHqWithXType(int value) {
        AppContext.getInstance().getAccount().getSettings().setInt("user_high_quality_with_x_type", value);
        AppContext.getInstance().getAccount().getSettings().flush();
    }

    public static void setHqWith2XType(int value) {
        AppContext.getInstance().getAccount().getSettings().setInt("user_high_quality_with_2x_type", value);
        AppContext.getInstance().getAccount().getSettings().flush();
    }

    public static void setHqWithVideoType(int value) {
        AppContext.getInstance().getAccount().getSettings().setInt("user_high_quality_with_video_type", value);
        AppContext.getInstance().getAccount().getSettings().flush();
    }

    public static void applyPictureSize(CameraController cameraController, int size) {
        cameraController.setCameraParameter("fu_camera_picture_size", size);
    }

    private static void logCapture(boolean success, long cost) {
        Logger.i(TAG, "高清: " + success + " img size: (" + bitmapWidth + "*" + bitmapHeight + ")  cost: " + cost);
    }

    /**
     * 3 maps to "1X", 2 to "2X" and 1 to "3X"; any other value logs "null".
     */
    private static void logCaptureWithType(boolean isSuccess, long cost, int hqPicWithXType) {
        String type = null;
        if (hqPicWithXType == 3) {
            type = "1X";
        } else if (hqPicWithXType == 2) {
            type = "2X";
        } else if (hqPicWithXType == 1) {
            type = "3X";
        }
        Logger.i(TAG, "高清: " + type + " img size: (" + bitmapWidth + "*" + bitmapHeight + ")  cost: " + cost);
    }

    /**
     * Writes three flags with a flush after each one and leaves the 3x flag untouched.
     */
    private static void resetHqTypes() {
        HqCaptureHelper.setHqWithXType(1);
        HqCaptureHelper.setHqWith2XType(0);
        HqCaptureHelper.setHqWithVideoType(0);
    }
}
