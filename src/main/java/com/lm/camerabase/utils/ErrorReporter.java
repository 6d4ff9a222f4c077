package com.lm.camerabase.utils;

import com.lm.camerabase.base.CameraBase;

/**
 * Camera layer crash/issue reporting: breadcrumbs go to the report logger and exceptions to the
 * ExceptionReporter set through CameraBase.setReportLogger. Without them it writes to Logger.
 */
public class ErrorReporter {

    public static void report(Throwable throwable) {
        ExceptionReporter reporter = CameraBase.getExceptionReporter();
        if (reporter != null) {
            reporter.report(throwable);
        } else {
            Logger.e("ErrorReporter", "report", throwable);
        }
    }

    public static void i(String tag, String msg) {
        CameraLogger logger = CameraBase.getReportLogger();
        if (logger != null) {
            // Passes the message as the argument to "%s", so a % inside it is not read as a
            // format.
            logger.i(tag, "%s", msg);
        } else {
            Logger.i(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        CameraLogger logger = CameraBase.getReportLogger();
        if (logger != null) {
            logger.e(tag, msg, throwable);
        } else {
            Logger.e(tag, msg, throwable);
        }
        // Always reports the exception after logging it, whether or not a report logger is set.
        report(throwable);
    }
}
