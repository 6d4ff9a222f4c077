/*
 * Bridges the camera renderer to a VideoRecorder. The recording flag makes start and stop
 * idempotent: repeated starts or stops reach the recorder once. Frames reach the encoder only
 * between them. Destroying the drawer stops a recording still in progress.
 */
package com.lemon.faceu.plugin.camera.render;

import com.lemon.faceu.openglfilter.recorder.VideoRecorder;
import com.lemon.faceu.sdk.utils.Logger;
import com.lm.fucamera.display.GLRendererListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The camera core's recording drawer: hands each drawn frame to the video recorder between the
 * start and stop of a recording (all on the GL thread).
 */
public class RecorderDrawer implements GLRendererListener {
    private static final String TAG = "RecorderDrawer";

    private final VideoRecorder recorder;
    /**
     * Read and written only from the listener callbacks.
     */
    private boolean recording;

    public RecorderDrawer(VideoRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (recording) {
            // The timestamp is taken when the frame is drawn, from the monotonic nanosecond clock.
            recorder.onFrameAvailable(System.nanoTime());
        }
    }

    @Override
    public void onRecordStart() {
        if (!recording) {
            recording = true;
            Logger.i(TAG, "record to %s", recorder.getOutputFile());
            recorder.start();
        }
    }

    @Override
    public void onRecordStop() {
        if (recording) {
            recording = false;
            recorder.stop();
        }
    }

    @Override
    public void onDestroy() {
        // Ends an open recording so the recorder is stopped before the drawer goes away; does
        // nothing otherwise.
        onRecordStop();
    }
}
