package com.lm.fucamera.display;

import com.lm.fucamera.capture.CaptureAction;

/**
 * The owner of the camera view's image provider and GL renderer, driven by CameraController.
 */
public interface Renderer {
    ImageProvider getImageProvider();

    void start();

    void stop();

    void pause();

    void resume();

    /**
     * Asks for a capture of the rendered frames, handled as action says.
     */
    void requestCapture(CaptureAction action);

    void startPreview();

    void release();

    void prepareRender();

    void finishRender();
}
