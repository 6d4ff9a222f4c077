/*
 * Holds the camera layer's context and loggers. init stores the context in AppContext, and the
 * setters store the loggers in static fields. Other code fetches them through the getters, which
 * return null until the matching setter has run.
 */
package com.lm.camerabase.base;

import android.content.Context;

import com.lm.camerabase.config.AppContext;
import com.lm.camerabase.utils.CameraLogger;
import com.lm.camerabase.utils.ExceptionReporter;
import com.lm.camerabase.utils.Logger;
import com.lm.cvlib.CvlibManager;

/**
 * Entry point of the camera layer, called once at app start: sets the context and the loggers
 * the rest of com.lm.* reads.
 */
public class CameraBase {
    /**
     * The fields are volatile, so values set at start-up are seen by the threads that read them
     * later.
     */
    private static volatile CameraLogger logger;
    private static volatile CameraLogger reportLogger;
    private static volatile ExceptionReporter exceptionReporter;

    public static void init(Context context) {
        AppContext.getInstance().setContext(context);
    }

    /** Also routes the face detection library's log (cvlib) through this logger. */
    public static void setLogger(CameraLogger cameraLogger) {
        logger = cameraLogger;
        // The adapter sends cvlib's d, i and e calls to the static methods of
        // com.lm.camerabase.utils.Logger, not to cameraLogger directly.
        CvlibManager.setLogger(new CvlibManager.ICvlibLog() {
            @Override
            public void d(String tag, String msg) {
                Logger.d(tag, msg);
            }

            @Override
            public void i(String tag, String msg) {
                Logger.i(tag, msg);
            }

            @Override
            public void e(String tag, String msg) {
                Logger.e(tag, msg);
            }

            @Override
            public void e(String tag, String msg, Throwable throwable) {
                Logger.e(tag, msg, throwable);
            }
        });
    }

    public static void setReportLogger(CameraLogger cameraLogger, ExceptionReporter reporter) {
        // Both are set together, so passing null for either one clears it.
        reportLogger = cameraLogger;
        exceptionReporter = reporter;
    }

    public static CameraLogger getLogger() {
        return logger;
    }

    public static CameraLogger getReportLogger() {
        return reportLogger;
    }

    public static ExceptionReporter getExceptionReporter() {
        return exceptionReporter;
    }
}
