package com.lemon.faceu.openglfilter.encoder;

import android.opengl.EGLContext;

import com.lm.camerabase.common.CameraOrientation;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * Source of rendered frames read back from GL textures. startRecording must run before
 * acquireSemaphore returns anything but null.
 */
public interface FrameReader {
    void startRecording(EGLContext eglContext, int width, int height);

    void stopRecording();

    void setListener(FrameListener listener);

    /**
     * Returns null when the reader is not ready, the timestamp is zero or the request is refused.
     */
    Semaphore acquireSemaphore(int textureId, long timestamp, boolean flipped);

    interface FrameListener {
        void onFrameAvailable(long presentationTimeUs, ByteBuffer buffer,
                              int width, int bytesPerRow, int height, CameraOrientation cameraOrientation);
    }
}
