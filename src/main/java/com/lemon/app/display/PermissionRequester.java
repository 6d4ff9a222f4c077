/*
 * Keeps a static table from request code to callback. request answers at once when every
 * permission is already granted; otherwise it stores the callback under a fresh code before
 * calling ActivityCompat.requestPermissions. The activity must pass its onRequestPermissionsResult
 * arguments to the static method here, which removes the entry and reports one combined yes or no.
 */
package com.lemon.app.display;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

/**
 * Asks for runtime permissions and hands the answer to the callback; the activity forwards its
 * {@code onRequestPermissionsResult} here.
 */
public class PermissionRequester {
    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();
    private static int nextRequestCode = 0x100;

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void request(Activity activity, String[] permissions, PermissionCallback callback) {
        if (hasPermissions(activity, permissions)) {
            callback.onPermissionResult(true);
            return;
        }
        int requestCode;
        synchronized (pending) {
            // Codes count up from 0x100 and keep only the low eight bits, so they run 0, 1, … 255
            // and then repeat: 0x100 gives 0 and 0x101 gives 1.
            requestCode = nextRequestCode++ & 0xff;
            pending.put(requestCode, callback);
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Denied, and the system will not ask again: only the settings page can grant it now.
     */
    public static boolean isPermanentlyDenied(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback;
        synchronized (pending) {
            callback = pending.get(requestCode);
            pending.remove(requestCode);
        }
        // Codes not issued here, or already answered, are ignored.
        if (callback == null) {
            return;
        }
        // An empty result array, as when the request is interrupted, counts as denied. Otherwise a
        // single denied entry makes the whole answer false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        callback.onPermissionResult(granted);
    }
}
