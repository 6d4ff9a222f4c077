// Stand-in for the native face/hand detection library "cvlib" (libcvlib.so) behind LMDetector,
// which is not available here. It keeps detector instances with their abilities, tracking config
// and model paths, and its detection finds no face and no hand.
package com.lm.cvlib.jni;

import android.graphics.Bitmap;

import com.lm.cvlib.common.TTDetectResult;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CvlibNative {
    private static final int OK = 0;
    private static final int ERROR_HANDLE = -1;
    private static final int ERROR_PARAM = -2;

    private static class Instance {
        int abilities;
        final Set<Integer> tracking = new HashSet<>();
        final Map<Integer, Float> params = new HashMap<>();
    }

    private static final Map<Long, Instance> instances = new HashMap<>();
    private static final Map<Integer, String> modelPaths = new HashMap<>();
    private static long nextHandle = 1;

    private static Instance get(long handle) {
        return instances.get(handle);
    }

    public static synchronized int createInstance(long[] handle, boolean hasHumanPose) {
        if (handle == null || handle.length < 1) {
            return ERROR_PARAM;
        }
        long h = nextHandle++;
        instances.put(h, new Instance());
        handle[0] = h;
        return OK;
    }

    public static synchronized int addDetection(long handle, int setupType, LMSetupParam param) {
        Instance instance = get(handle);
        if (instance == null) {
            return ERROR_HANDLE;
        }
        instance.abilities |= setupType;
        return OK;
    }

    public static synchronized int removeDetection(long handle, int setupType) {
        Instance instance = get(handle);
        if (instance == null) {
            return ERROR_HANDLE;
        }
        instance.abilities &= ~setupType;
        return OK;
    }

    public static synchronized int setModelPath(int modelType, String path) {
        if (path == null) {
            return ERROR_PARAM;
        }
        modelPaths.put(modelType, path);
        return OK;
    }

    public static synchronized String getModelPath(int modelType) {
        return modelPaths.get(modelType);
    }

    public static synchronized int setParamDynamic(long handle, int paramType, float value) {
        Instance instance = get(handle);
        if (instance == null) {
            return ERROR_HANDLE;
        }
        instance.params.put(paramType, value);
        return OK;
    }

    private static synchronized int detect(TTDetectResult result, long handle) {
        if (result == null) {
            return ERROR_PARAM;
        }
        if (get(handle) == null) {
            return ERROR_HANDLE;
        }
        result.faceCount = 0;
        result.handCount = 0;
        result.faceExtraCount = 0;
        result.faceAttributeCount = 0;
        result.hasCvBgMask = false;
        result.cvResultHandle = 0;
        return OK;
    }

    public static int doDetectWithByte(TTDetectResult result, long handle, byte[] image, int format,
                                       int width, int height, int orientation, double timestamp) {
        if (image == null || width <= 0 || height <= 0) {
            return ERROR_PARAM;
        }
        return detect(result, handle);
    }

    public static int doDetectWithBitmap(TTDetectResult result, long handle, Bitmap bitmap, int orientation,
                                         double timestamp) {
        if (bitmap == null) {
            return ERROR_PARAM;
        }
        return detect(result, handle);
    }

    public static int doDetectWithBuffer(TTDetectResult result, long handle, ByteBuffer buffer, int format, int width,
                                         int height, int orientation, double timestamp) {
        if (buffer == null || width <= 0 || height <= 0) {
            return ERROR_PARAM;
        }
        return detect(result, handle);
    }

    public static synchronized int setTrackingConfig(long handle, int[] trackingConfig) {
        Instance instance = get(handle);
        if (instance == null) {
            return ERROR_HANDLE;
        }
        instance.tracking.clear();
        if (trackingConfig != null) {
            for (int id : trackingConfig) {
                instance.tracking.add(id);
            }
        }
        return OK;
    }

    public static void updateSLAMImuData(long handle, float[] acceleration, float[] gyroscope, float[] gravity,
                                         float[] rotationMatrix, int type, double time) {
    }

    public static int updateSlamLocation(float latitude, float longitude) {
        return OK;
    }

    public static synchronized int hasAbility(long handle, int ability, boolean[] result) {
        Instance instance = get(handle);
        if (instance == null || result == null || result.length < 1) {
            return ERROR_HANDLE;
        }
        result[0] = (instance.abilities & ability) == ability;
        return OK;
    }

    public static synchronized int hasTrackingConfig(long handle, int type, boolean[] result) {
        Instance instance = get(handle);
        if (instance == null || result == null || result.length < 1) {
            return ERROR_HANDLE;
        }
        result[0] = instance.tracking.contains(type);
        return OK;
    }

    public static synchronized int setAbility(long handle, int ability) {
        Instance instance = get(handle);
        if (instance == null) {
            return ERROR_HANDLE;
        }
        instance.abilities = ability;
        return OK;
    }

    public static synchronized int resize(long handle, int key, int width, int height) {
        return get(handle) == null ? ERROR_HANDLE : OK;
    }

    public static int destroyLMResult(long result) {
        return OK;
    }

    public static synchronized int destroyInstance(long handle) {
        return instances.remove(handle) == null ? ERROR_HANDLE : OK;
    }
}
