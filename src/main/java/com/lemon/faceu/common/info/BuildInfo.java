package com.lemon.faceu.common.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.lemon.faceu.common.core.AppContext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The build of the running app as lines for the debug screen: package, version, build type,
 * install and update time, and the Android it runs on.
 */
public class BuildInfo {

    public static String info() {
        StringBuilder sb = new StringBuilder();
        AppContext app = AppContext.getInstance();
        Context context = app == null ? null : app.getContext();
        if (context != null) {
            sb.append("[pkg   ] ").append(context.getPackageName()).append("\n");
            boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            sb.append("[type  ] ").append(debuggable ? "debug" : "release").append("\n");
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                sb.append("[name  ] ").append(info.versionName).append("\n");
                sb.append("[code  ] ").append(info.versionCode).append("\n");
                sb.append("[inst  ] ").append(format.format(new Date(info.firstInstallTime))).append("\n");
                sb.append("[upd   ] ").append(format.format(new Date(info.lastUpdateTime))).append("\n");
            } catch (Exception e) {
                sb.append("[name  ] unknown\n");
            }
        }
        sb.append("[sdk   ] ").append(Build.VERSION.SDK_INT).append(" (").append(Build.VERSION.RELEASE).append(")\n");
        sb.append("[abi   ] ").append(Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "").append("\n");
        return sb.toString();
    }
}
