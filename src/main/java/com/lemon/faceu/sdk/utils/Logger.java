/*
 * Every level method funnels into log, which drops lines below logLevel, fills in the arguments
 * and appends any stack trace. It then sends the same text to logcat and to the FileLogger, if one
 * is set.
 */
package com.lemon.faceu.sdk.utils;

import android.util.Log;

/**
 * The app's log: lines at or above the level go to logcat (when enabled) and to the file logger.
 * Levels: 0 verbose, 1 debug, 2 info, 3 warn, 4 error.
 */
public class Logger {
    private static volatile int logLevel = 0;
    private static volatile boolean logToLogcat = true;
    private static volatile FileLogger fileLogger;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogToLogcat(boolean enabled) {
        logToLogcat = enabled;
    }

    public static void setFileLogger(FileLogger logger) {
        fileLogger = logger;
    }

    public static void v(String tag, String msg, Object... args) {
        log(0, tag, msg, args, null);
    }

    public static void d(String tag, String msg, Object... args) {
        log(1, tag, msg, args, null);
    }

    public static void i(String tag, String msg, Object... args) {
        log(2, tag, msg, args, null);
    }

    public static void w(String tag, String msg, Object... args) {
        log(3, tag, msg, args, null);
    }

    /**
     * Java picks this overload over the varargs one when the last argument is a Throwable, so the
     * trace is appended instead of formatted in.
     */
    public static void w(String tag, String msg, Throwable tr) {
        log(3, tag, msg, null, tr);
    }

    public static void e(String tag, String msg, Object... args) {
        log(4, tag, msg, args, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(4, tag, msg, null, tr);
    }

    private static void log(int level, String tag, String msg, Object[] args, Throwable tr) {
        // With logLevel 2, d (level 1) returns here while w (level 3) goes on.
        if (level < logLevel) {
            return;
        }
        String text = msg == null ? "null" : msg;
        if (args != null && args.length > 0) {
            try {
                // A bad pattern throws an IllegalFormatException here, and the raw message is
                // kept.
                text = String.format(text, args);
            } catch (RuntimeException ignored) {
                // Not a format string: keep the message as it is.
            }
        }
        if (tr != null) {
            text = text + "\n" + Log.getStackTraceString(tr);
        }
        if (logToLogcat) {
            // Log.VERBOSE is 2, so levels 0 to 4 map to VERBOSE through ERROR; warn (3) becomes 5,
            // which is Log.WARN.
            Log.println(Log.VERBOSE + level, tag, text);
        }
        // The field is read once, so a concurrent setFileLogger(null) can't clear it between the
        // check and the call.
        FileLogger logger = fileLogger;
        if (logger != null) {
            // Level 3, for example, gives the letter "W".
            logger.write("VDIWE".substring(level, level + 1), tag, text);
        }
    }
}
