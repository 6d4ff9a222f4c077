package com.lm.fucamera.camera;

import android.hardware.Camera;

import java.util.ArrayDeque;

/**
 * Copies preview callback data into pooled buffers so the camera's buffer can go back to the
 * camera at once. Only the newest copy is kept; older ones are recycled.
 */
public class YuvBufferPool {
    private final ArrayDeque<YuvBuffer> free = new ArrayDeque<>();
    private YuvBuffer pending;

    /** Copies data; returns the buffer to hand back to the camera (data itself). */
    public synchronized byte[] enqueue(Camera camera, byte[] data, int width, int height) {
        if (data == null) {
            return null;
        }
        // Reuses a free buffer only when its length matches exactly; see obtain.
        YuvBuffer buffer = obtain(data.length);
        buffer.fill(camera, data, width, height);
        // An unread older frame is replaced and its buffer goes back to free, so readers only ever
        // get the newest frame.
        if (pending != null) {
            free.push(pending);
        }
        pending = buffer;
        return data;
    }

    /** The newest copy of a width x height frame, or null; recycle it when done. */
    public synchronized YuvBuffer dequeue(int width, int height) {
        YuvBuffer buffer = pending;
        pending = null;
        // A frame of another size is still taken off and recycled, so no stale size comes back
        // after the preview size changes.
        if (buffer != null && (buffer.width != width || buffer.height != height)) {
            free.push(buffer);
            return null;
        }
        return buffer;
    }

    public synchronized void recycle(YuvBuffer buffer) {
        // Only this path caps the free list, at three buffers; extra ones are left for GC.
        if (buffer != null && free.size() < 3) {
            free.push(buffer);
        }
    }

    private YuvBuffer obtain(int size) {
        // Pops until a length matches and discards every mismatched buffer, so a size change
        // empties the pool.
        while (!free.isEmpty()) {
            YuvBuffer buffer = free.pop();
            if (buffer.getData().length == size) {
                return buffer;
            }
        }
        return new YuvBuffer(size);
    }
}
