/*
 * Wraps a Renderer whose image provider must be a CameraImageProvider, and takes the CameraDevice
 * from that provider. Camera commands go to the device, while lifecycle calls (start, stop, pause,
 * resume, capture, preview) go to the renderer. The expected order is open, then wait for the
 * listener's onCaptured, then start; start refuses until some open has succeeded. The
 * CaptureResult from the latest successful open is held in an AtomicReference and read through
 * getLastResult.
 */
package com.lm.fucamera.controller;

import android.graphics.Point;

import com.lm.fucamera.capture.CaptureAction;
import com.lm.fucamera.camera.CameraConfig;
import com.lm.fucamera.camera.CameraDevice;
import com.lm.fucamera.display.CameraImageProvider;
import com.lm.fucamera.display.ImageProvider;
import com.lm.fucamera.display.Renderer;

import java.util.concurrent.atomic.AtomicReference;

public class CameraController {
    private CameraDevice camera;

    /**
     * Static, so one successful open on any controller lets start() proceed on every controller;
     * nothing in this class sets it back to false.
     */
    private static boolean sessionReady = false;
    private Renderer renderer;
    private AtomicReference<CaptureResult> lastResult;

    public interface CaptureListener {
        void onCaptured(CaptureResult result);

        void onError();
    }

    public CameraController(Renderer renderer) {
        this.renderer = renderer;
        ImageProvider provider = renderer.getImageProvider();
        if (provider instanceof CameraImageProvider) {
            camera = ((CameraImageProvider) provider).getCameraDevice();
        } else {
            // Construction fails at once for any renderer not backed by a camera provider.
            throw new RuntimeException("There is no CameraImageProvider in GLSurfaceRender");
        }

        lastResult = new AtomicReference<>();
    }

    /**
     * open and config camera
     */
    public void open(CameraConfig config, final CaptureListener listener) {
        // The renderer is paused before the device opens, so start() is needed after the open
        // succeeds.
        renderer.pause();

        camera.open(config, new CameraDevice.OpenCallback() {
            @Override
            public void onOpened(CameraDevice camera, CaptureResult result) {
                // The flag and result are stored before the listener runs, so the listener can
                // call getLastResult or start() and see them.
                sessionReady = true;
                lastResult.set(result);
                if (listener != null) {
                    listener.onCaptured(getLastResult());
                }
            }

            @Override
            public void onOpenError() {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }


    /**
     * Starts the renderer once a camera has been opened; returns whether it was started.
     */
    public boolean start() {
        boolean ret = false;
        // Returns false and leaves the renderer untouched until an open has succeeded.
        if (sessionReady) {
            renderer.start();
            ret = true;
        }

        return ret;
    }

    public void stop() {
        renderer.stop();
    }

    public void pause() {
        renderer.pause();
    }

    public void resume() {
        renderer.resume();
    }

    public void requestCapture(CaptureAction action) {
        renderer.requestCapture(action);
    }

    public void setPreviewing(boolean start) {
        if (start) {
            renderer.startPreview();
        } else {
            // Turning preview off releases the renderer instead of stopping it.
            renderer.release();
        }
    }

    public void prepareRender() {
        renderer.prepareRender();
    }

    public void finishRender() {
        renderer.finishRender();
    }

    public void setMeteringArea(Point tapPoint, int areaW, int areaH) {
        if (camera != null) {
            camera.setMeteringArea(tapPoint, areaW, areaH);
        }
    }

    public void setFlashEnabled(boolean enabled) {
        if (camera != null) {
            camera.setFlashEnabled(enabled);
        }
    }

    public void setZoom(float zoomRatio) {
        if (camera != null) {
            camera.setZoom(zoomRatio);
        }
    }

    /**
     * The int is boxed and passed on as the device's untyped parameter value.
     */
    public void setCameraParameter(String key, int value) {
        if (camera != null) {
            camera.setParameter(key, value);
        }
    }

    public boolean isOpened() {
        return camera != null && camera.isOpened();
    }

    public CaptureResult getLastResult() {
        return lastResult.get();
    }

    public void setMirrored(boolean mirrored) {
        if (camera != null) {
            camera.setMirrored(mirrored);
        }
    }

    public Object getParameter(String key) {
        return camera == null ? null : camera.getParameter(key);
    }

    public void setFocusArea(Point tapPoint, int areaW, int areaH) {
        // A null tapPoint is dropped here, whereas setMeteringArea passes it through.
        if (camera != null && tapPoint != null) {
            camera.setFocusArea(tapPoint, areaW, areaH);
        }
    }
}
