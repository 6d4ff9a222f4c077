/*
 * Reads rendered textures back into CPU buffers synchronously on the thread that calls
 * acquireSemaphore, through a native GraphicBuffer kept per texture id, and passes the filled
 * buffers to a Looper thread that runs the listener. Requests queue until five are pending. After
 * that, each call reads the oldest into one of three pooled direct buffers and posts it. The first
 * read of a texture only allocates its GraphicBuffer, and its buffer goes back to the pool with no
 * callback. The reader thread returns each buffer to the pool after the callback. When its loop
 * ends, it destroys the GraphicBuffers under bufferLock, which acquireSemaphore also holds while
 * reading.
 */
package com.lemon.faceu.openglfilter.encoder;

import android.annotation.TargetApi;
import android.opengl.EGLContext;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.lemon.faceu.openglfilter.debug.DebugFlags;
import com.lemon.faceu.openglfilter.config.FilterConfig;
import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;
import com.lemon.faceu.sdk.utils.FuMedia;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.TimeUtils;
import com.lm.camerabase.common.CameraOrientation;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(18)
public class SyncEglImageReader implements FrameReader, Runnable {
    /**
     * Guards running, threadReady and the handler handoff between run() and callers.
     */
    private final Object lock = new Object();
    private volatile ReaderHandler handler;
    private boolean running = false;
    private boolean threadReady;

    FrameListener listener;

    /**
     * Touched only inside acquireSemaphore under bufferLock.
     */
    final Queue<PendingRequest> pendingRequests = new LinkedList<>();

    /**
     * Keyed by texture id; filled in acquireSemaphore and destroyed at the end of run(), both
     * under bufferLock.
     */
    Map<Integer, GraphicBufferHolder> graphicBufferReaders = new HashMap<>();

    int mWidth, mHeight;

    /**
     * Created on the first acquire; the caller thread polls it and the reader thread refills it.
     */
    Queue<ByteBuffer> bufferPool;

    /**
     * No EGL context is created here; reads run on whatever context is current on the thread
     * calling acquireSemaphore, so only the size is kept.
     */
    @Override
    public void startRecording(EGLContext eglContext, int width, int height) {
        Logger.d(TAG, "startRecording");
        synchronized (lock) {
            if (running) {
                Logger.w(TAG, "thread already running");
                return;
            }
            running = true;
            new Thread(this, "SyncEGLImageReader").start();
            while (!threadReady) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        mWidth = width;
        mHeight = height;
    }

    @Override
    public void stopRecording() {
        Logger.d(TAG, "stopRecording");
        if (handler != null) {
            Logger.d(TAG, "stopRecording run");
            // The thread is captured before messaging, because run() sets the handler field to
            // null once the loop quits.
            Thread thread = handler.getLooper().getThread();
            // Frame messages queued before these are delivered first.
            handler.sendMessage(handler.obtainMessage(MSG_STOP_RECORDING));
            handler.sendMessage(handler.obtainMessage(MSG_QUIT));

            if (running) {
                TimeUtils.Stopwatch stopWatch = new TimeUtils.Stopwatch();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Logger.e(TAG, "thread interrupt failed");
                }
                Logger.d(TAG, "stopRecording cost: " + stopWatch.getElapsed());
            }
        }
    }

    @Override
    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    /**
     * Makes readback in acquireSemaphore exclusive with GraphicBuffer teardown in run().
     */
    private final ReentrantLock bufferLock = new ReentrantLock();

    /**
     * Reads back the texture of an earlier request on the caller thread and hands the pixels
     * to the reader thread, which delivers the frame callback.
     *
     * <p>
     * Because the callback runs on another thread, the buffer might otherwise be changed
     * before the callback finished. So we maintain a fixed size buffer pool to distribute
     * read buffers.
     */
    @Override
    public Semaphore acquireSemaphore(int textureId, long timestampNanos, boolean flipped) {
        // Ignore if we haven't started yet.
        synchronized (lock) {
            if (!threadReady) {
                return null;
            }
        }

        // A local copy, so the sends below use a non-null handler even if run() clears the field.
        Handler handler = this.handler;
        if (handler == null) {
            return null;
        }

        if (timestampNanos == 0) {
            Logger.w(TAG, "got SurfaceTexture with timestamp of zero");
            return null;
        }

        // bufferLock makes this readback exclusive with the GraphicBuffer teardown in run(). The
        // handler is checked again under it because run() may have cleared it.
        bufferLock.lock();
        if (null == this.handler) {
            bufferLock.unlock();
            return null;
        }

        long startTime = System.currentTimeMillis();
        PendingRequest request = new PendingRequest();
        request.textureId = textureId;
        request.timestamp = timestampNanos;
        request.flipped = flipped;

        if (FilterConfig.DEBUG) {
            request.startTimeMillis = System.currentTimeMillis();
        }

        pendingRequests.add(request);

        // Three direct RGBA buffers sized width*height*4 from the size stored at start.
        if (null == bufferPool) {
            bufferPool = new ArrayBlockingQueue<>(BUFFER_POOL_SIZE);

            for (int i = 0; i < BUFFER_POOL_SIZE; i++) {
                ByteBuffer buffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
                bufferPool.add(buffer);
            }

        }

        // Calls one to four only queue. The fifth brings the size to five, and request one is
        // polled and read, leaving four, so reads trail submissions by four frames. If all three
        // buffers are held by the reader thread, the polled request is dropped unread.
        if (pendingRequests.size() == MAX_PENDING_COUNT) {
            PendingRequest oldest = pendingRequests.poll();
            if (null != oldest) {
                ByteBuffer buffer = bufferPool.poll();
                if (null != buffer) {
                    boolean reacquire = false;

                    // A texture id seen for the first time gets a fresh GraphicBuffer, and its
                    // read is marked reacquire so it is not delivered.
                    GraphicBufferHolder reader = graphicBufferReaders.get(oldest.textureId);
                    if (null == reader) {
                        reacquire = true;
                        reader = new GraphicBufferHolder();
                        reader.allocate(mWidth, mHeight);

                        graphicBufferReaders.put(oldest.textureId, reader);

                        Logger.d(TAG, "init GraphicBuffer, width: %d, height: %d", mWidth, mHeight);
                    }

                    // A pooled buffer of the wrong size is replaced, and the replacement is the
                    // one later returned, so the pool still holds three.
                    if (buffer.capacity() != mWidth * mHeight * 4) {
                        buffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
                        Logger.d(TAG, "alloc buffer");
                    }

                    long readStartTime = System.currentTimeMillis();
                    // The texture is bound on the caller's current context around the native read,
                    // then unbound.
                    FrameBufferUtil.bindTexture(GLES30.GL_TEXTURE_2D, oldest.textureId);

                    reader.readPixels(buffer, mWidth, mHeight);
                    FrameBufferUtil.bindTexture(GLES30.GL_TEXTURE_2D, 0);

                    if (FilterConfig.DEBUG) {
                        Logger.d(TAG, "read cost: " + (System.currentTimeMillis() - readStartTime));
                    }

                    FrameData frameData = new FrameData();
                    frameData.buffer = buffer;
                    frameData.timestamp = oldest.timestamp;
                    frameData.flipped = oldest.flipped;
                    frameData.startTimeMillis = oldest.startTimeMillis;

                    // First reads go back to the pool unseen; later ones reach the listener.
                    if (reacquire) {
                        handler.sendMessage(handler.obtainMessage(MSG_TRIGGER_ONE_FRAME, frameData));
                    } else {
                        handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, frameData));
                    }
                }
            }
        }

        bufferLock.unlock();

        if (FilterConfig.DEBUG) {
            Logger.d(TAG, "total read cost: " + (System.currentTimeMillis() - startTime));
        }

        // Each call returns a new semaphore with one permit, so acquiring it never blocks; any
        // readback has already finished.
        Semaphore semaphore = new Semaphore(1);
        return semaphore;
    }

    @Override
    public void run() {
        Logger.i(TAG, "Encoder thread enter");
        Looper.prepare();
        // Binding the handler here ties it to this thread's Looper; notify wakes startRecording.
        synchronized (lock) {
            handler = new ReaderHandler(this);
            threadReady = true;
            lock.notify();
        }
        Looper.loop();

        // Flags clear first, so new acquires return null before the buffers are torn down.
        synchronized (lock) {
            running = false;
            threadReady = false;
            handler = null;
        }
        // GraphicBuffers are freed on the reader thread after the loop ends, under bufferLock, so
        // no readback in acquireSemaphore can run on a freed buffer.
        bufferLock.lock();
        for (GraphicBufferHolder reader : graphicBufferReaders.values()) {
            reader.destroy();
        }
        graphicBufferReaders.clear();
        bufferLock.unlock();
        Logger.i(TAG, "Encoder thread exiting");
    }

    void handleStopRecording() {

    }

    /**
     * Each polled buffer comes back exactly once, so the bounded queue of three never overflows on
     * add.
     */
    void returnBuffer(FrameData data) {
        bufferPool.add(data.buffer);
    }

    /**
     * Flipped frames report NORMAL and others ROTATION_180. The buffer returns to the pool as soon
     * as the callback returns, and a later read may refill it.
     */
    void deliverFrame(FrameData data) {
        if (null != listener) {
            listener.onFrameAvailable(data.timestamp, data.buffer,
                    mWidth, mWidth * 4, mHeight, data.flipped ? CameraOrientation.NORMAL : CameraOrientation.ROTATION_180);
        }

        if (FilterConfig.DEBUG) {
            Logger.d(TAG, "frame entire cost: " + (System.currentTimeMillis() - data.startTimeMillis));
        }

        bufferPool.add(data.buffer);
    }

    /**
     * Creates a GraphicBuffer through reflection and takes its native handle from the field named
     * mNativeObject. On any failure it returns (0, null), or whatever was set before the throw.
     */
    public static Pair<Long, Object> createGraphicBuffer(int width, int height) {
        long bufferId = 0;
        Object graphicBuffer = null;
        try {
            Class<?> clazz = Class.forName("android.view.GraphicBuffer");
            final Method create = clazz.getMethod("create", int.class, int.class, int.class, int.class);
            graphicBuffer = create.invoke(null, width, height, 2, 3);

            Field[] fields = clazz.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                fields[i].setAccessible(true);
                bufferId = "mNativeObject".equals(fields[i].getName())
                        ? (long) fields[i].get(graphicBuffer) : bufferId;
            }
            Logger.d(TAG, "graphicBuffer : " + graphicBuffer);
        } catch (Throwable throwable) {
            Logger.e(TAG, "can't create GraphicBuffer using Reflection", throwable);
        }

        return new Pair<>(bufferId, graphicBuffer);
    }

    static class FrameData {
        long timestamp;
        ByteBuffer buffer;
        boolean flipped;
        long startTimeMillis;
    }

    /**
     * A bufferId of 0 means no native buffer, and readPixels and destroy then do nothing.
     */
    static class GraphicBufferHolder {
        long bufferId = 0L;
        Object graphicBuffer;

        public GraphicBufferHolder() {

        }

        /**
         * The debug flag selects wrapping a reflected buffer or a natively created one. If
         * reflection yields a 0 handle, bufferId stays 0 and reads are skipped.
         */
        public void allocate(int width, int height) {

            if (DebugFlags.USE_GRAPHIC_BUFFER_REFLECTION) {
                Pair<Long, Object> pair = createGraphicBuffer(width, height);
                if (0 != pair.first) {
                    bufferId = FuMedia.wrapGraphicBuffer(width, height, pair.first);
                    // Keeps the Java GraphicBuffer referenced while the wrapper exists; destroy
                    // drops it.
                    graphicBuffer = pair.second;
                }
            } else {
                bufferId = FuMedia.initGraphicBuffer(width, height);
            }

            Logger.i(TAG, "init GrpahicBuffer, directId: " + bufferId);
        }

        public void readPixels(ByteBuffer buffer, int width, int height) {
            if (bufferId != 0) {
                FuMedia.readGraphicBuffer(bufferId, buffer, width, height);
            }
        }

        /**
         * bufferId is zeroed before the native destroy, so a repeated call does nothing.
         */
        public void destroy() {
            if (bufferId != 0) {
                Logger.i(TAG, "destroy graphic bufferId: " + bufferId);
                long l = bufferId;
                bufferId = 0;

                if (DebugFlags.USE_GRAPHIC_BUFFER_REFLECTION) {
                    graphicBuffer = null;
                    FuMedia.destroyGraphicBuffer(l);
                } else {
                    FuMedia.destroyGraphicBuffer(l);
                }
            }
        }
    }

    /**
     * One submitted texture, waiting in pendingRequests until it is the oldest of five.
     */
    static class PendingRequest {
        int textureId;
        long timestamp;
        boolean flipped;

        long startTimeMillis;
    }

    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_TRIGGER_ONE_FRAME = 3;
    private static final int MSG_QUIT = 4;

    /**
     * MAX_PENDING_COUNT sets the read lag and BUFFER_POOL_SIZE the number of frames the reader
     * thread can hold at once.
     */
    private static final int MAX_PENDING_COUNT = 5;
    private static final int BUFFER_POOL_SIZE = 3;

    private static final String TAG = "SyncEGLImageReader";

    /**
     * A weak reference, so queued messages do not keep the reader reachable.
     */
    private static class ReaderHandler extends Handler {
        private WeakReference<SyncEglImageReader> readerRef;
        public ReaderHandler(SyncEglImageReader reader) {
            readerRef = new WeakReference<>(reader);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            SyncEglImageReader reader = readerRef.get();
            if (reader == null) {
                Logger.w(TAG, "reader is null");
                return;
            }

            switch (what) {
                // A first read of a texture: the buffer is only returned to the pool.
                case MSG_TRIGGER_ONE_FRAME: {
                    reader.returnBuffer((FrameData) obj);
                    break;
                }
                case MSG_FRAME_AVAILABLE:
                    reader.deliverFrame((FrameData) obj);
                    break;

                case MSG_STOP_RECORDING:
                    reader.handleStopRecording();
                    break;

                case MSG_QUIT:
                    Looper looper = Looper.myLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    break;

                default:
                    // An unknown code throws on the reader thread.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
}
