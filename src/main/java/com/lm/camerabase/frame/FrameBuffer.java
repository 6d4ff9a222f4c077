/*
 * Holds the newest camera preview frame for readers on other threads. update copies the callback
 * bytes, under a ReentrantLock, into a heap buffer that is reused while the byte length stays the
 * same. Readers must pair lockFrameData with unlockFrameData, and copy gives a snapshot they can
 * keep after unlocking. Frame size comes from CameraInfoRecorder, and falls back to the camera's
 * own parameters when the recorded size is missing or too big for the data. One face result object
 * is shared across frames and is cleared only by clearStatus.
 */
package com.lm.camerabase.frame;

import android.hardware.Camera;

import com.lm.camerabase.camera.CameraInfo;
import com.lm.camerabase.camera.CameraInfoRecorder;
import com.lm.camerabase.detect.FaceFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The latest NV21 preview frame, copied out of the camera's callback buffer together with its
 * size, display rotation and mirror, and the face result detected on it.
 */
public class FrameBuffer implements ImageFrame {
    private final ReentrantLock lock = new ReentrantLock();
    private final FaceFrame faceResult = FaceFrame.create();
    private FrameData frameData;
    private volatile boolean hasData;
    /**
     * Stored with each frame for callers; nothing here uses them.
     */
    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Copies data (NV21 of the camera's current preview size) into this buffer. Size, rotation
     * and facing come from the camera layer's CameraInfo.
     */
    public void update(Camera camera, byte[] data, int surfaceWidth, int surfaceHeight) {
        if (data == null) {
            return;
        }
        CameraInfo info = CameraInfoRecorder.getInstance().getCameraInfo();
        int width = info.previewWidth;
        int height = info.previewHeight;
        // NV21 needs w*h*3/2 bytes: a recorded 1280x720 needs 1382400, so shorter data means the
        // record is stale and the camera is asked instead. With a null camera the recorded values
        // are kept as they are.
        if ((width <= 0 || height <= 0 || width * height * 3 / 2 > data.length) && camera != null) {
            try {
                Camera.Size size = camera.getParameters().getPreviewSize();
                width = size.width;
                height = size.height;
            } catch (Exception e) {
                // getParameters can throw, for example once the camera is released; the frame is
                // then skipped and the previous one stays.
                return;
            }
        }
        lock.lock();
        try {
            // A changed data length builds a new FrameData rather than resizing, so a copy made
            // earlier keeps its own bytes.
            if (frameData == null || frameData.data.capacity() != data.length) {
                frameData = new FrameData();
                frameData.data = ByteBuffer.allocate(data.length);
            }
            // Position returns to 0 and the limit stays at capacity, so readers see the whole
            // frame from the start.
            frameData.data.clear();
            frameData.data.put(data);
            frameData.data.rewind();
            frameData.width = width;
            frameData.height = height;
            frameData.rotation = info.displayRotation;
            frameData.mirror = info.mirrored;
            frameData.format = FORMAT_NV21;
            this.surfaceWidth = surfaceWidth;
            this.surfaceHeight = surfaceHeight;
            // Set last, inside the lock; it stays true until clear.
            hasData = true;
        } finally {
            lock.unlock();
        }
    }

    public boolean hasData() {
        return hasData;
    }

    /** Drops the held frame. */
    public void clear() {
        lock.lock();
        try {
            frameData = null;
            hasData = false;
        } finally {
            lock.unlock();
        }
    }

    /** Forgets the face result of earlier frames. */
    public void clearStatus() {
        // Runs without the frame lock, so it can race with code still reading the face result.
        faceResult.reset();
    }

    @Override
    public FrameData lockFrameData() {
        // Takes the lock even when it returns null, so unlockFrameData must always follow. Each
        // reader starts at position 0. The lock is reentrant, so every nested call needs its own
        // unlock.
        lock.lock();
        if (frameData != null) {
            frameData.data.rewind();
        }
        return frameData;
    }

    @Override
    public void unlockFrameData() {
        // A thread that does not hold the lock returns quietly instead of throwing
        // IllegalMonitorStateException; one call releases one hold.
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    /** A deep copy of data (pixels from position 0), or null. */
    public static FrameData copy(FrameData data) {
        if (data == null) {
            return null;
        }
        FrameData out = new FrameData();
        // The duplicate shares the bytes but has its own position, so the source buffer's position
        // is not moved. Bytes from 0 up to the source limit are copied into a buffer of the same
        // capacity.
        ByteBuffer src = data.data.duplicate();
        src.rewind();
        out.data = ByteBuffer.allocate(src.capacity());
        out.data.put(src);
        out.data.rewind();
        out.width = data.width;
        out.height = data.height;
        out.rotation = data.rotation;
        out.mirror = data.mirror;
        out.format = data.format;
        return out;
    }

    @Override
    public FaceFrame getFaceResult() {
        return faceResult;
    }

    @Override
    public int getWidth() {
        // Reads the field once into a local without the lock, so a concurrent clear cannot cause a
        // null dereference; the value may come from the previous or the next frame.
        FrameData data = frameData;
        return data == null ? 0 : data.width;
    }

    @Override
    public int getHeight() {
        FrameData data = frameData;
        return data == null ? 0 : data.height;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }
}
