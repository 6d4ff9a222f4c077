package com.draletro.beauty.reporting.camera;

/**
 * The beauty tag handed over with the next camera-settings snapshot.
 */
public class BeautySettings {
    private static final BeautySettings INSTANCE = new BeautySettings();

    /** Set for the capture in progress; read into the snapshot. */
    public volatile String pendingTag;

    /**
     * The one shared instance; buildResultJson reads its tag without clearing it.
     */
    public static BeautySettings getInstance() {
        return INSTANCE;
    }
}
