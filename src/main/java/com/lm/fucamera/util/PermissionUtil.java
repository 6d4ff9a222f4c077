package com.lm.fucamera.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Process;

/**
 * Permission checks of the camera layer, as 1 (granted / usable) or 0 (denied / unusable).
 */
public class PermissionUtil {

    public static int checkPermission(Context context, String permission) {
        if (context == null || permission == null) {
            return 0;
        }
        // Checks this process's own pid and uid.
        int state = context.checkPermission(permission, Process.myPid(), Process.myUid());
        return state == PackageManager.PERMISSION_GRANTED ? 1 : 0;
    }

    /**
     * Some systems hand out a camera object without permission that fails on first use; reading
     * the parameters shows whether it is usable.
     */
    public static int probeCamera(Camera camera) {
        if (camera == null) {
            return 0;
        }
        try {
            return camera.getParameters() != null ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
