package com.draletro.beauty.reporting.camera;

/**
 * The shape tag handed over with the next camera-settings snapshot.
 */
public class ShapeSettings {
    private static final ShapeSettings INSTANCE = new ShapeSettings();

    /** Set for the capture in progress; read into the snapshot. */
    public volatile String pendingTag;

    /**
     * The one shared instance; buildResultJson reads its tag without clearing it.
     */
    public static ShapeSettings getInstance() {
        return INSTANCE;
    }
}
