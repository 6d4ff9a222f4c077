package com.lm.camerabase.utils;

/**
 * Log sink of the camera layer; the app hands one in through CameraBase.setLogger and
 * CameraBase.setReportLogger.
 */
public interface CameraLogger {
    /**
     * msg is a format and args are its values. ErrorReporter passes "%s" with the message as the
     * argument.
     */
    void d(String tag, String msg, Object... args);

    void i(String tag, String msg, Object... args);

    void w(String tag, String msg, Object... args);

    void e(String tag, String msg, Object... args);

    void e(String tag, String msg, Throwable throwable);
}
