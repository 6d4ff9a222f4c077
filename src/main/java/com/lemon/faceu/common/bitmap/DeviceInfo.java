package com.lemon.faceu.common.bitmap;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.lemon.faceu.sdk.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Screen size, density, clock and ids of this device.
 */
public class DeviceInfo {
    /** 2 high-end, 1 middle, 0 low-end, from the cores and memory this device has. */
    public static int performanceLevel = computePerformanceLevel();

    private static int computePerformanceLevel() {
        int cores = Runtime.getRuntime().availableProcessors();
        long maxMemoryMb = Runtime.getRuntime().maxMemory() >> 20;
        if (cores >= 8 && maxMemoryMb >= 256) {
            return 2;
        }
        return cores >= 4 ? 1 : 0;
    }

    public static boolean isHighEnd(android.content.Context context) {
        return performanceLevel == 2;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * A numeric id of this device: the hash of its android id.
     */
    public static long getDeviceId() {
        com.lemon.faceu.common.core.AppContext app = com.lemon.faceu.common.core.AppContext.getInstance();
        String id = app == null ? null : app.getDeviceId();
        return id == null ? 0 : id.hashCode();
    }

    /**
     * A new random positive id.
     */
    public static int generateId() {
        return new java.util.Random().nextInt(Integer.MAX_VALUE - 1) + 1;
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * metrics().density);
    }

    /**
     * MD5 of the text, as 32 hex digits.
     */
    public static String hash(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return StringUtils.bytesToHex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

}
