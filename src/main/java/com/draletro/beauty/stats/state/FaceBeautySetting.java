package com.draletro.beauty.stats.state;

/**
 * Beauty settings of the current session that reports carry along.
 */
public class FaceBeautySetting {
    /**
     * One shared instance; the volatile flag makes each write visible to every thread.
     */
    private static final FaceBeautySetting INSTANCE = new FaceBeautySetting();

    /** "1" once a decorate page was opened in this session, "0" before. */
    public volatile String decorateFlag = "0";

    public static FaceBeautySetting getInstance() {
        return INSTANCE;
    }
}
