/*
 * Collects device, app and user facts for server requests and pages: build fields, Android ids,
 * the signed-in uid, locale and the active network type. getGpuInfo probes the GPU by building a
 * throwaway EGL14 context on a 1x1 pbuffer, reading GL_RENDERER and GL_VENDOR, then tearing
 * everything down. The result is cached, so the probe runs at most once per process.
 */
package com.lemon.faceu.common.compatibility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.provider.Settings;

import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.session.UserSession;

import java.util.Locale;

/**
 * What the app tells its servers and pages about the device, the app and the user: model, rom,
 * ids, network access type, language and region, and the GPU.
 */
public class DeviceCompat {

    /** The GPU as the GL driver names it. */
    public static class GpuInfo {
        public String renderer = "";
        public String vendor = "";
    }

    /**
     * This is set on the first getGpuInfo call, even when the probe throws, and is returned
     * unchanged afterwards. It is guarded by the class lock.
     */
    private static GpuInfo gpuInfo;

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getRomName() {
        return Build.DISPLAY;
    }

    public static String getRomVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public static int getUpdateVersionCode() {
        return AppConfig.VERSION_CODE;
    }

    public static String getAppVersion() {
        return AppContext.getInstance().getAppVersion();
    }

    /** The device id the app keeps for this install. */
    public static String getUuid() {
        return AppContext.getInstance().getDeviceId();
    }

    /**
     * This reads the same Settings.Secure ANDROID_ID that getUuid obtains through
     * AppContext.getDeviceId.
     */
    public static String getOpenUdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The signed-in user's id, or null. */
    public static String getUserId() {
        UserSession account = AppContext.getInstance().getAccount();
        return account == null ? null : account.getUid();
    }

    public static String getRegion() {
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLanguage(Context context) {
        // The locale of the context's resources is preferred, since it can differ from the process
        // default. The default is used only when that locale is null.
        Locale locale = context.getResources().getConfiguration().locale;
        return locale == null ? getLanguage() : locale.getLanguage();
    }

    /** "wifi", "2g"/"3g"/"4g", "mobile" for another cellular type, or "" without a network. */
    public static String getAccessType() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and a missing or disconnected network both end in the empty string.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "";
        }
        // Wi-Fi is checked before the subtype switch, so a Wi-Fi connection never maps to a
        // cellular label.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // For example, HSDPA returns "3g" and LTE returns "4g". Subtypes not listed, such as HSPAP
        // or NR, fall to "mobile".
        switch (info.getSubtype()) {
            case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
            case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
            case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
                return "2g";
            case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
            case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
            case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
            case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "3g";
            case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            default:
                return "mobile";
        }
    }

    /**
     * The GPU's renderer and vendor strings, read once from a small offscreen GL context; empty
     * when no GL context can be made.
     */
    public static synchronized GpuInfo getGpuInfo(Context context) {
        // The null check is synchronized, so concurrent callers share one probe. The context
        // argument is not used.
        if (gpuInfo == null) {
            gpuInfo = new GpuInfo();
            try {
                readGpuInfo(gpuInfo);
            } catch (Throwable t) {
                // no GL here: the strings stay empty
            }
        }
        return gpuInfo;
    }

    private static void readGpuInfo(GpuInfo info) {
        // Both early returns before the try happen before anything is created, so they have
        // nothing to release.
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == null || display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            return;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // This asks for a config that works with OpenGL ES 2 and offscreen pbuffer surfaces. Only
        // one matching config is requested.
        int[] attribs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                return;
            }
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A 1x1 pbuffer is the smallest surface that lets the context be made current without
            // a window.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            // glGetString reads from the current context, so nothing is read if creation or
            // binding fails.
            if (context == null || surface == null || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                return;
            }
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
            info.renderer = renderer == null ? "" : renderer;
            info.vendor = vendor == null ? "" : vendor;
        } finally {
            // The context is unbound first, because eglDestroyContext defers freeing a context
            // that is still current. Surface and context are then destroyed only if they were
            // actually created.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != null && surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
            // This balances the eglInitialize above and runs on every path that entered the try.
            EGL14.eglTerminate(display);
        }
    }
}
