/*
 * Sends tagged log messages at four levels to the logger from CameraBase.getLogger when one is
 * set, and otherwise to android.util.Log. Each level formats the message once through format, so
 * an installed logger receives finished text. The Throwable overload passes its message
 * unformatted.
 */
package com.lm.camerabase.utils;

import android.util.Log;

import com.lm.camerabase.base.CameraBase;

/**
 * Camera layer log: forwards to the CameraLogger set through CameraBase.setLogger, or to
 * android.util.Log before one is set. Messages are format strings when args are given.
 */
public class Logger {

    /**
     * When the format string is bad or the args don't match it, the raw message is returned, so a
     * log call never throws from String.format.
     */
    private static String format(String msg, Object... args) {
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (Exception e) {
            return msg;
        }
    }

    public static void d(String tag, String msg, Object... args) {
        CameraLogger logger = CameraBase.getLogger();
        if (logger != null) {
            // The finished text is passed as the one argument of a "%s" format, so percent signs
            // in it are not read as format codes a second time.
            logger.d(tag, "%s", format(msg, args));
        } else {
            Log.d(tag, format(msg, args));
        }
    }

    public static void i(String tag, String msg, Object... args) {
        CameraLogger logger = CameraBase.getLogger();
        if (logger != null) {
            logger.i(tag, "%s", format(msg, args));
        } else {
            Log.i(tag, format(msg, args));
        }
    }

    public static void w(String tag, String msg, Object... args) {
        CameraLogger logger = CameraBase.getLogger();
        if (logger != null) {
            logger.w(tag, "%s", format(msg, args));
        } else {
            Log.w(tag, format(msg, args));
        }
    }

    public static void e(String tag, String msg, Object... args) {
        CameraLogger logger = CameraBase.getLogger();
        if (logger != null) {
            logger.e(tag, "%s", format(msg, args));
        } else {
            Log.e(tag, format(msg, args));
        }
    }

    /**
     * When the third argument is a Throwable, Java picks this overload over the varargs one, so
     * the message is not formatted and the throwable is passed on as it is.
     */
    public static void e(String tag, String msg, Throwable throwable) {
        CameraLogger logger = CameraBase.getLogger();
        if (logger != null) {
            logger.e(tag, msg, throwable);
        } else {
            Log.e(tag, msg, throwable);
        }
    }
}
