package com.lm.fucamera.camera;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Static helper for checking the device admin camera policy.
 */
public class DevicePolicy {
    /**
     * Gets whether the camera is allowed on the device. Returns {@code true} when the device
     * policy service is unavailable or the camera has not been disabled by any admin.
     *
     * @param context the application context
     */
    public static boolean isCameraAllowed(Context context) {
        DevicePolicyManager policyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (policyManager != null) {
            // A null admin asks whether any active admin has disabled the camera.
            return !policyManager.getCameraDisabled(null);
        }

        return true;
    }
}
