package com.lm.fucamera.display;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Follows the camera view's GL renderer (surface, frames) and the recording around it; called on
 * the GL thread.
 */
public interface GLRendererListener {
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onDrawFrame(GL10 gl);

    /**
     * Start and stop follow FuCameraCore's recorder drawer; onDestroy comes when the view leaves
     * its window.
     */
    void onRecordStart();

    void onRecordStop();

    void onDestroy();
}
