package com.lm.camerabase.config;

/**
 * Process-wide camera render switches the filters read.
 */
public class CameraConfig {
    private static final CameraConfig INSTANCE = new CameraConfig();

    /**
     * Both switches are volatile with no other guard. Each write is seen without locking, but the
     * two are never set together atomically.
     */
    private volatile boolean beautifyWithoutFace = false;
    private volatile boolean frontRecord = false;

    public static CameraConfig getInstance() {
        return INSTANCE;
    }

    /** Whether beauty filters run even when no face was detected. */
    public boolean isBeautifyWithoutFace() {
        return beautifyWithoutFace;
    }

    public void setBeautifyWithoutFace(boolean value) {
        beautifyWithoutFace = value;
    }

    /** Whether the front camera is recording (environment filters then run without a face). */
    public boolean isFrontRecord() {
        return frontRecord;
    }

    public void setFrontRecord(boolean value) {
        frontRecord = value;
    }
}
