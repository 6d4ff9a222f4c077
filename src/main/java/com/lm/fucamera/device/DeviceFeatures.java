package com.lm.fucamera.device;

import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Per-device camera capabilities not reported by the camera API. zsd-mode is known to work only
 * on listed models; every other device is treated as not supporting it.
 */
public class DeviceFeatures {
    /**
     * Both sets are empty, so every model gets isZsdSupported false and isZsdStable true.
     */
    private static final Set<String> ZSD_SUPPORTED_MODELS = new HashSet<>(Arrays.<String>asList());
    private static final Set<String> ZSD_UNSTABLE_MODELS = new HashSet<>(Arrays.<String>asList());

    public static final DeviceFeatures current = new DeviceFeatures(Build.MODEL);

    private final String model;

    public DeviceFeatures(String model) {
        // A null model is stored as empty, so model is never null.
        this.model = model == null ? "" : model;
    }

    public boolean isZsdSupported() {
        return ZSD_SUPPORTED_MODELS.contains(model);
    }

    /**
     * The defaults are opposite: a model is stable unless listed, but unsupported unless listed.
     */
    public boolean isZsdStable() {
        return !ZSD_UNSTABLE_MODELS.contains(model);
    }
}
