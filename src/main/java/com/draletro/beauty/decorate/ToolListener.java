package com.draletro.beauty.decorate;

/**
 * What the decorate tools ask of the page they sit on.
 */
public interface ToolListener {
    /** The silent toggle changed: a silent video is saved and shared without sound. */
    void setSilentMode(boolean silentMode);

    /** Report key under which the chosen eye level is sent. */
    String getEyeLevelKey();

    /** Report key under which the chosen face level is sent. */
    String getFaceLevelKey();
}
