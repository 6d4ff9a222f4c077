/*
 * Stateless static helpers. The parsers return a default instead of throwing, and the Android ones
 * query the given Context's resources or activity service.
 */
package com.lemon.faceu.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Process;

import java.io.Closeable;
import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * Small string, number, file and process helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isCollectionEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    /**
     * Null input throws a NullPointerException and bad text a NumberFormatException, and both are
     * caught. " 42 " gives 42, while "4.2", "abc" or "3000000000" (above the int range) give
     * defValue.
     */
    public static int parseInt(String s, int defValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return defValue;
        }
    }

    public static long parseLong(String s) {
        return parseLong(s, 0);
    }

    /**
     * Same rules for long: text beyond Long.MAX_VALUE gives defValue.
     */
    public static long parseLong(String s, long defValue) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return defValue;
        }
    }

    /**
     * Unlike the int and long parsers, this one has no default argument and returns 0. The texts
     * "NaN" and "Infinity" do parse.
     */
    public static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Two lower-case hex digits per byte: 0x0a gives "0a" and -1 gives "ff". An empty
            // array gives "".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
                // Nothing to do about a failed close.
            }
        }
    }

    /**
     * Makes the directory and its parents; true when it exists afterwards.
     */
    public static boolean ensureDir(String dir) {
        if (isEmpty(dir)) {
            return false;
        }
        File file = new File(dir);
        // isDirectory is checked first, so an existing folder gives true without calling mkdirs. A
        // plain file at the path makes both false.
        return file.isDirectory() || file.mkdirs();
    }

    /**
     * Midnight at the start of the date's day, in local time.
     */
    public static long getDayStartMillis(Date date) {
        // Calendar.getInstance uses the default time zone, so the result follows the device's zone
        // setting.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // Looks up the framework's "status_bar_height" dimension by name and gives 0 when the
        // platform doesn't define it.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * Whether this process has the given name.
     */
    public static boolean isProcess(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return false;
        }
        // Searches the running app processes for this pid. The result is false when the manager or
        // the list is missing, or the pid isn't listed.
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return processName.equals(info.processName);
            }
        }
        return false;
    }
}
