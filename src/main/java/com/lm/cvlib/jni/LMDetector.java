/*
 * Thin Java front for the static methods of CvlibNative. Each instance method passes its arguments
 * through unchanged and returns the callee's result, so LMDetector objects hold no state. Any
 * number of them share the library loaded once by the static block. Callers obtain a handle
 * through createInstance, pass it to the detection, configuration and IMU methods, and release it
 * with destroyInstance. destroyLMResult takes its own long result value rather than the handle.
 */
package com.lm.cvlib.jni;

import android.graphics.Bitmap;

import com.lm.cvlib.common.TTDetectResult;
import com.lm.cvlib.utils.CvlibLog;

import java.nio.ByteBuffer;

/**
 * Bridge to the native "cvlib" library: each call goes to CvlibNative, the library's entry points.
 */
public class LMDetector {
    /**
     * Type codes for updateSLAMImuData. ImuManager pairs 1 with accelerometer, 2 with gyroscope, 3
     * with gravity and 4 with a 3x3 rotation matrix, and fills only the matching array.
     */
    public static final int LM_IMU_ACC = 1;
    public static final int LM_IMU_GYR = 2;
    public static final int LM_IMU_GRA = 3;
    public static final int LM_IMU_ORI = 4;

    static {
        // Runs once, when the class is first initialised. A load failure is logged and swallowed
        // rather than rethrown, so constructing LMDetector still succeeds even if the library
        // could not be loaded.
        try {
            System.loadLibrary("cvlib");
            CvlibLog.i("LMDetector", "load cvlib");
        } catch (Throwable e) {
            CvlibLog.e("LMDetector", "load so error", e);
        }
    }

    /**
     * The handle is passed as an array, unlike the plain long taken by later calls, because Java
     * can pass a value back to the caller beside the int return only through an object such as an
     * array.
     */
    public int createInstance(long[] handle, boolean hasHumanPose) {
        return CvlibNative.createInstance(handle, hasHumanPose);
    }

    public int addDetection(long handle, int setupType, LMSetupParam param) {
        return CvlibNative.addDetection(handle, setupType, param);
    }

    public int removeDetection(long handle, int setupType) {
        return CvlibNative.removeDetection(handle, setupType);
    }

    public int setModelPath(int modelType, String path) {
        return CvlibNative.setModelPath(modelType, path);
    }

    public int setParamDynamic(long handle, int paramType, float value) {
        return CvlibNative.setParamDynamic(handle, paramType, value);
    }

    /**
     * The three detect variants differ only in pixel source: a byte array with explicit format and
     * size, a Bitmap that carries its own size, or a ByteBuffer with format and size.
     */
    public int doDetectWithByte(TTDetectResult result, long handle, byte[] yuvBuffer, int format,
                                       int width, int height, int orientation, double timestamp) {
        return CvlibNative.doDetectWithByte(result, handle, yuvBuffer, format, width, height, orientation, timestamp);
    }

    public int doDetectWithBitmap(TTDetectResult result, long handle, Bitmap bitmap, int orientation,
                                         double timestamp) {
        return CvlibNative.doDetectWithBitmap(result, handle, bitmap, orientation, timestamp);
    }

    public int doDetectWithBuffer(TTDetectResult result, long handle, ByteBuffer buffer, int format, int width,
                                         int height, int orientation, double timestamp) {
        return CvlibNative.doDetectWithBuffer(result, handle, buffer, format, width, height, orientation, timestamp);
    }

    public int setTrackingConfig(long handle, int[] trackingConfig) {
        return CvlibNative.setTrackingConfig(handle, trackingConfig);
    }

    /**
     * ImuManager sends one sensor per call: the array matching type is set and the other three are
     * null. The time is the event timestamp converted to seconds.
     */
    public void updateSLAMImuData(long handle, float[] acceleration, float[] gyroscope, float[] gravity,
                                         float[] rotationMatrix, int type, double time) {
        CvlibNative.updateSLAMImuData(handle, acceleration, gyroscope, gravity, rotationMatrix, type, time);
    }

    public int updateSlamLocation(float latitude, float longitude) {
        return CvlibNative.updateSlamLocation(latitude, longitude);
    }

    /**
     * The boolean answer travels in the result array, separate from the int return value.
     */
    public int hasAbility(long handle, int ability, boolean[] result) {
        return CvlibNative.hasAbility(handle, ability, result);
    }

    public int hasTrackingConfig(long handle, int type, boolean[] result) {
        return CvlibNative.hasTrackingConfig(handle, type, result);
    }

    public int setAbility(long handle, int ability) {
        return CvlibNative.setAbility(handle, ability);
    }

    public int resize(long handle, int key, int width, int height) {
        return CvlibNative.resize(handle, key, width, height);
    }

    public int destroyLMResult(long result) {
        return CvlibNative.destroyLMResult(result);
    }

    public int destroyInstance(long handle) {
        return CvlibNative.destroyInstance(handle);
    }
}
