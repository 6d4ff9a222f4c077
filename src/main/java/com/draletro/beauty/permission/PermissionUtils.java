/*
 * Helps screens deal with runtime permissions. One method sends the user to a page where
 * permissions can be changed, and the other reports whether a permission is usable, returning 1 or
 * 0 instead of a boolean. The two methods share no state and can be called in any order.
 */
package com.draletro.beauty.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

/**
 * 权限相关工具类
 */
public class PermissionUtils {

    /**
     * 打开应用设置界面
     */
    public static void openAppSettings(Context context) {
        // A non-empty package name stored under settings key 43 takes priority, and its launch
        // intent is started instead of this app's details page in system settings.
        String customPkg = AppContext.getInstance().getSettings().getString(43);
        if (!StringUtils.isEmpty(customPkg)) {
            try {
                Intent customIntent = context.getPackageManager().getLaunchIntentForPackage(customPkg);
                context.startActivity(customIntent);
                return;
            } catch (Exception e) {
                // If starting that package's intent throws, the app's own details page is tried
                // instead, so the user still lands somewhere useful.
                try {
                    Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    fallbackIntent.setData(Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(fallbackIntent);
                    return;
                } catch (Exception ignored) {
                }
            }
        } else {
            try {
                Intent defaultIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                defaultIntent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(defaultIntent);
                return;
            } catch (Exception ignored) {
            }
        }
        // Reached only when every attempted start threw; the user sees nothing, and this log line
        // is the only trace.
        Logger.e("PermissionManager", "go to setting page error");
    }

    /**
     * 判断权限是否已授予
     */
    public static int isPermissionGranted(Context context, String permission) {
        // Starts as true, so below API 23, where permissions are granted at install time, and
        // after any thrown error, the result is 1.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                // A permission with no app-op uses only the plain check. One with an op must pass
                // both checks, and op mode 1 (AppOpsManager's ignored mode) counts as denied even
                // when checkSelfPermission returns granted (0).
                String opKey = AppOpsManagerCompat.permissionToOp(permission);
                if (TextUtils.isEmpty(opKey)) {
                    if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                        granted = false;
                    }
                } else {
                    int opMode = AppOpsManagerCompat.noteProxyOp(context, opKey, context.getPackageName());
                    granted = opMode != 1 && ContextCompat.checkSelfPermission(context, permission) == 0;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return granted ? 1 : 0;
    }
}
