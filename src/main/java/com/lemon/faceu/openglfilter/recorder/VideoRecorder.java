package com.lemon.faceu.openglfilter.recorder;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;

import java.io.File;

/**
 * A video encoder fed with the camera's drawn frames: start, one call per frame, stop. The file is
 * complete once stop returns (or, for an asynchronous encoder, once it says so).
 */
public interface VideoRecorder {

    /** The file the video is written to. */
    File getOutputFile();

    /** Adds a filter drawn over each frame before it is encoded (a watermark). */
    void addFilter(BaseFaceFilter filter);

    /**
     * This is called once before any onFrameAvailable.
     */
    void start();

    /** A frame was drawn; timestampNs is its presentation time. */
    void onFrameAvailable(long timestampNs);

    /**
     * After stop, no frames are sent until the next start.
     */
    void stop();
}
