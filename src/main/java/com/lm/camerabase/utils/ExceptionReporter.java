package com.lm.camerabase.utils;

/**
 * Receives exceptions the camera layer reports (CameraBase.setReportLogger).
 */
public interface ExceptionReporter {
    /**
     * Implementations receive each exception the camera layer reports to them.
     */
    void report(Throwable throwable);
}
