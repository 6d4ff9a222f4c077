/*
 * Static logging front. Each call prefixes the tag with "Cvlib-" and hands it to the logger given
 * through setLog, or to the built-in DefaultLog while none is set. The sink is chosen on every
 * call, so setLog may be called at any time, and setLog(null) returns to the default. Debug output
 * is gated by the public DEBUG flag.
 */
package com.lm.cvlib.utils;

import android.util.Log;

import com.lm.cvlib.CvlibManager;
import com.lm.cvlib.CvlibManager.ICvlibLog;

public class CvlibLog {
    /**
     * Mutable at run time and checked on every d() call, so clearing it stops debug messages
     * before they reach either sink.
     */
    public static boolean DEBUG = true;

    private static final String TAG = "Cvlib-";

    private static CvlibManager.ICvlibLog sExtrnalLog;
    private static final CvlibManager.ICvlibLog sDefaultLog = new DefaultLog();

    public static void setLog(CvlibManager.ICvlibLog log) {
        sExtrnalLog = log;
    }

    public static void i(final String tag, final String msg) {
        ICvlibLog log = sExtrnalLog == null ? sDefaultLog : sExtrnalLog;
        log.i(TAG + tag, msg);
    }

    public static void e(final String tag, final String msg) {
        ICvlibLog log = sExtrnalLog == null ? sDefaultLog : sExtrnalLog;
        log.e(TAG + tag, msg);
    }

    public static void e(final String tag, final String msg, final Throwable e) {
        ICvlibLog log = sExtrnalLog == null ? sDefaultLog : sExtrnalLog;
        log.e(TAG + tag, msg, e);
    }

    public static void d(final String tag, final String msg) {
        if (DEBUG) {
            ICvlibLog log = sExtrnalLog == null ? sDefaultLog : sExtrnalLog;
            log.d(TAG + tag, msg);
        }
    }

    /**
     * Fallback sink used while no external logger is set. It forwards each level to the matching
     * android.util.Log method.
     */
    static class DefaultLog implements ICvlibLog {
        @Override
        public void i(final String tag, final String msg) {
            Log.i(TAG + tag, msg);
        }

        @Override
        public void e(final String tag, final String msg) {
            Log.e(TAG + tag, msg);
        }

        @Override
        public void e(final String tag, final String msg, final Throwable e) {
            Log.e(TAG + tag, msg, e);
        }

        @Override
        public void d(final String tag, final String msg) {
            if (DEBUG) {
                Log.d(TAG + tag, msg);
            }
        }
    }
}
