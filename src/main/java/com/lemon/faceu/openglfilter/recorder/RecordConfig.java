package com.lemon.faceu.openglfilter.recorder;

/**
 * Settings of one recording.
 */
public class RecordConfig {

    /** Where the recorded frames come from. */
    public enum SourceType {
        /** The camera preview. */
        VIDEO
    }
}
