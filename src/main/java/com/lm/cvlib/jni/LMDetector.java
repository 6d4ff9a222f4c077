package com.lm.cvlib.jni;

import android.graphics.Bitmap;

import com.lm.cvlib.common.TTDetectResult;
import com.lm.cvlib.utils.CvlibLog;

import java.nio.ByteBuffer;

/**
 * JNI bridge to the native "cvlib" library; every method except the constants needs that library
 * loaded by the static block below.
 */
public class LMDetector {
    /**
     * Sensor kind codes passed as the type argument of updateSLAMImuData, telling which one of its
     * four arrays carries data.
     */
    public static final int LM_IMU_ACC = 1;
    public static final int LM_IMU_GYR = 2;
    public static final int LM_IMU_GRA = 3;
    public static final int LM_IMU_ORI = 4;

    static {
        // A load failure is only logged, so the class still initializes and the first native call
        // then fails with UnsatisfiedLinkError instead of at class load.
        try {
            System.loadLibrary("cvlib");
            CvlibLog.i("LMDetector", "load cvlib");
        } catch (Throwable e) {
            CvlibLog.e("LMDetector", "load so error", e);
        }
    }

    /**
     * The new native handle is written into handle[0]; the caller passes an array of at least one
     * element.
     */
    public native int createInstance(long[] handle, boolean hasHumanPose);

    public native int addDetection(long handle, int setupType, LMSetupParam param);

    public native int removeDetection(long handle, int setupType);

    public native int setModelPath(int modelType, String path);

    public native int setParamDynamic(long handle, int paramType, float value);

    public native int doDetectWithByte(TTDetectResult result, long handle, byte[] yuvBuffer, int width,
                                       int height, int stride, int format, double odThreshold);

    public native int doDetectWithBitmap(TTDetectResult result, long handle, Bitmap bitmap, int format,
                                         double odThreshold);

    public native int doDetectWithBuffer(TTDetectResult result, long handle, ByteBuffer buffer, int width, int height,
                                         int stride, int format, double threshold);

    public native int setTrackingConfig(long handle, int[] trackingConfig);

    /**
     * Only the array matching type is non-null per call; time is in seconds.
     */
    public native void updateSLAMImuData(long handle, float[] acceleration, float[] gyroscope, float[] gravity,
                                         float[] rotationMatrix, int type, double time);

    public native int updateSlamLocation(float latitude, float longitude);

    public native int hasAbility(long handle, int ability, boolean[] result);

    public native int hasTrackingConfig(long handle, int type, boolean[] result);

    public native int setAbility(long handle, int ability);

    public native int resize(long handle, int width, int height, int orientation);

    public native int destroyLMResult(long result);

    /**
     * After this the handle must not be passed to any other method here, including by an
     * ImuManager still holding it.
     */
    public native int destroyInstance(long handle);
}
