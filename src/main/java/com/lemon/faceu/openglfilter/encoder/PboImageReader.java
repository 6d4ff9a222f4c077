/*
 * Reads rendered textures back into CPU memory through a ring of pixel buffer objects on its own
 * Looper thread. startRecording starts that thread, waits until its handler exists, then posts a
 * start message that creates an EGL context sharing the caller's, sets up the PBOs and initializes
 * the filter. Each acquireSemaphore posts a pending frame. handleFrame holds two frames back,
 * draws the oldest, dispatches an asynchronous read into the next PBO and copies out the previous
 * one, so pixels reach the listener one pass late. stopRecording queues stop and quit, then joins
 * the thread.
 */
package com.lemon.faceu.openglfilter.encoder;

import android.annotation.TargetApi;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lemon.faceu.openglfilter.config.FilterConfig;
import com.lemon.faceu.openglfilter.egl.EglCore;
import com.lemon.faceu.openglfilter.egl.OffscreenRenderer;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.coord.TextureCoordUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.MediaGL3;
import com.lemon.faceu.sdk.utils.TimeUtils;
import com.lm.camerabase.common.CameraOrientation;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * Reads rendered frames back through pixel buffer objects on its own GL thread.
 */
@TargetApi(18)
public class PboImageReader extends Thread implements FrameReader {
    /**
     * Direct, native-order buffers, because GL reads them outside the Java heap.
     */
    final FloatBuffer vertexBuffer;
    final FloatBuffer texCoordBuffer;
    final FloatBuffer flippedTexCoordBuffer;
    /**
     * Guards running, threadReady and handler publication between caller threads and the reader
     * thread.
     */
    private final Object lock = new Object();
    private EglCore eglCore;
    private OffscreenRenderer renderer;
    /**
     * Written on the reader thread and read by callers without holding lock.
     */
    private volatile PboHandler handler;
    private boolean threadReady;
    private boolean running = false;

    FrameListener listener;

    /**
     * Draws each pending texture onto the offscreen surface before readback; never null once
     * constructed.
     */
    BaseFaceFilter filter;
    int mWidth, mHeight;

    public PboImageReader(BaseFaceFilter filter) {
        if (filter != null) {
            this.filter = filter;
        } else {
            this.filter = new BaseFaceFilter();
        }

        // Four bytes per float.
        vertexBuffer = ByteBuffer.allocateDirect(FilterConfig.VERTEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(FilterConfig.VERTEX_COORDS).position(0);

        float[] coord = TextureCoordUtil.getTextureCoords(CameraOrientation.NORMAL, false, false);
        texCoordBuffer = ByteBuffer.allocateDirect(coord.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.put(coord).position(0);

        // ROTATION_180 coordinates, chosen in handleFrame for frames that are not marked flipped.
        float[] flippedCoord = TextureCoordUtil.getTextureCoords(CameraOrientation.ROTATION_180, false, false);
        flippedTexCoordBuffer = ByteBuffer.allocateDirect(flippedCoord.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        flippedTexCoordBuffer.put(flippedCoord).position(0);
    }

    @Override
    public void startRecording(EGLContext context, int width, int height) {
        Logger.d(TAG, "Encoder: startRecording() context: " + context);
        // A second start while running returns here without posting another start message, so the
        // size given by the first call stays.
        synchronized (lock) {
            if (running) {
                Logger.w(TAG, "Encoder thread already running");
                return;
            }
            running = true;
            new Thread(this, "PBOImageReader").start();
            // Loops on the flag so a spurious wakeup or an ignored interrupt cannot let the
            // handler be used before run() publishes it.
            while (!threadReady) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        // Width and height travel in arg1/arg2 and the context in obj; setup runs on the reader
        // thread, which then owns the new EGL context.
        Message msg = handler.obtainMessage(MSG_START_RECORDING, width, height, context);
        handler.sendMessage(msg);
    }

    /**
     * Stops recording
     */
    public void stopRecording() {
        // Stop is queued before quit, so frames already queued are handled, then GL teardown runs,
        // and only then does the looper exit.
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(MSG_STOP_RECORDING));
            handler.sendMessage(handler.obtainMessage(MSG_QUIT));

            if (running) {
                TimeUtils.Stopwatch stopWatch = new TimeUtils.Stopwatch();
                try {
                    // Blocks the caller until run() has left its loop and reset the flags.
                    handler.getLooper().getThread().join();
                } catch (InterruptedException e) {
                    Logger.e(TAG, "thread interrupt failed");
                }
                Logger.d(TAG, "stopRecording cost: " + stopWatch.getElapsed());
            }
        }
    }

    /**
     * Sets the frame callback.
     */
    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the per-texture semaphore, which starts with zero permits. handleFrame releases it
     * when a later submission draws this frame, and stop releases it too. Null means not started,
     * a zero timestamp, or a rejected message. One texture id shares one semaphore across frames.
     */
    @Override
    public Semaphore acquireSemaphore(int textureId, long timestampNanos, boolean flipped) {
        // Ignore if we haven't started yet.
        synchronized (lock) {
            if (!threadReady) {
                return null;
            }
        }

        if (timestampNanos == 0) {
            Logger.w(TAG, "got SurfaceTexture with timestamp of zero");
            return null;
        }

        // A concurrent map, because callers insert here while the reader thread reads and releases
        // entries.
        Semaphore semaphore = semaphores.get(textureId);
        if (null == semaphore) {
            semaphore = new Semaphore(0);
            semaphores.put(textureId, semaphore);
        }

        PendingFrame pendingFrame = new PendingFrame();
        pendingFrame.textureId = textureId;
        pendingFrame.timestamp = timestampNanos;
        pendingFrame.flipped = flipped;
        // sendMessage returns false once the looper is quitting.
        boolean send = handler.sendMessage(handler.obtainMessage(MSG_PROCESS_TEXTURE, pendingFrame));
        // if message rejected mean this encoder is currently not running
        if (!send) {
            return null;
        }
        return semaphore;
    }

    /**
     * Encoder thread entry point.  Establishes Looper/Handler and waits for messages.
     * <p>
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        // Flags are reset after the loop ends, so startRecording can start a fresh thread later.
        Looper.prepare();
        // The handler is created on this thread so it binds to this thread's Looper; notify wakes
        // startRecording.
        synchronized (lock) {
            handler = new PboHandler(this);
            threadReady = true;
            lock.notify();
        }
        Looper.loop();

        Logger.d(TAG, "Encoder thread exiting");
        synchronized (lock) {
            running = false;
            threadReady = false;
            handler = null;
        }
    }

    /**
     * Drops queued frames without drawing them and gives one permit to each known semaphore.
     */
    private void releaseWaiters() {
        pendingFrames.clear();

        for (Semaphore semaphore: semaphores.values()) {
            if (semaphore != null) {
                semaphore.release();
            }
        }
    }

    private void handleStartRecording(EGLContext sharedContext, int width, int height) {
        Logger.d(TAG, "handleStartRecording " + sharedContext
                + " threadId: " + Thread.currentThread().getId());

        // The EGL context must be current before the PBOs are created and the filter is
        // initialized, since both issue GL calls.
        initEgl(sharedContext, width, height);
        mWidth = width;
        mHeight = height;

        MediaGL3.initPixelBuffers(pboIds, mWidth, mHeight);

        if (filter == null) {
            filter = new BaseFaceFilter();
        }

        filter.init();
        filter.onOutputSizeChanged(width, height);
    }

    private void handleFrame(PendingFrame frame) {
        // Allocated lazily as width*height RGBA bytes, after the start message has set the size.
        if (null == pixelBuffer) {
            pixelBuffer = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
        }

        // Frames only accumulate until two are queued. Trace: A and B queued; C arrives, so A is
        // drawn, its read goes into pbo[0], pboIndex becomes 1, and no callback fires. When D
        // arrives, pbo[0] (A's pixels) is copied, B is drawn, and the callback reports A's
        // timestamp.
        if (pendingFrames.size() >= 2) {
            PendingFrame last = pendingFrames.poll();

            // Copies the pixels of the readback queued on the previous pass into pixelBuffer
            // before this pass issues a new one into the next PBO.
            MediaGL3.copyPixels(pboIds[(pboIndex + pboIds.length - 1) % pboIds.length], mWidth, mHeight, pixelBuffer);

            // Non-flipped frames are drawn with the 180-degree coordinates and flipped frames with
            // the normal ones; the callback always reports NORMAL.
            if (!last.flipped) {
                filter.draw(last.textureId, vertexBuffer, flippedTexCoordBuffer);
            } else {
                filter.draw(last.textureId, vertexBuffer, texCoordBuffer);
            }
            renderer.swapBuffers();

            MediaGL3.dispatchReadPixelCmd(pboIds[pboIndex], mWidth, mHeight);
            // The index wraps through the five slots, e.g. 4 becomes 0. The copy above reads
            // (pboIndex+4)%5, which is the slot filled on the previous pass.
            pboIndex = (pboIndex + 1) % pboIds.length;

            // The first drawn frame is not reported, because pixelBuffer holds no readback yet.
            // After that, each callback carries pixels read on the pass before, paired with that
            // pass's timestamp.
            if (null != listener && primed) {
                // Rows are tightly packed, so bytesPerRow is width*4. pixelBuffer is overwritten
                // by the next pass's copy.
                listener.onFrameAvailable(readTimestamp, pixelBuffer, mWidth, mWidth * 4, mHeight, CameraOrientation.NORMAL);
            }
            readTimestamp = last.timestamp;
            primed = true;

            // One permit per drawn frame lets a producer waiting on this texture go on.
            Semaphore semaphore = semaphores.get(last.textureId);
            semaphore.release();
        }
        pendingFrames.add(frame);
    }

    /**
     * Releases every waiter first so no producer stays blocked. Then it frees the PBOs and resets
     * the ring so a later start begins unprimed at slot 0, and drops EGL last.
     */
    private void handleStopRecording() {
        Logger.d(TAG, "handleStopRecording");

        for (Semaphore semaphore: semaphores.values()) {
            if (semaphore != null) {
                semaphore.release();
            }
        }

        MediaGL3.releasePixelBuffers(pboIds);
        pendingFrames.clear();
        pixelBuffer = null;
        primed = false;
        pboIndex = 0;

        releaseEgl();
    }

    /**
     * The surface is released before the old EglCore, then rebuilt on a context that shares
     * newSharedContext and made current.
     */
    private void handleUpdatedSharedContext(EGLContext newSharedContext) {
        Logger.d(TAG, "handleUpdatedSharedContext " + newSharedContext);
        renderer.releaseSurface();
        eglCore.release();
        eglCore = new EglCore(newSharedContext, 2);
        renderer.setEglCore(eglCore);
        renderer.makeCurrent();
    }

    private void initEgl(EGLContext sharedContext, int width, int height) {
        eglCore = new EglCore(sharedContext, 2);
        renderer = new OffscreenRenderer(eglCore, width, height);
        renderer.makeCurrent();
    }

    /**
     * The null checks let teardown run even when setup never did.
     */
    private void releaseEgl() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    /**
     * Everything from here down to semaphores except the map is touched only on the reader thread.
     */
    ByteBuffer pixelBuffer = null;

    /**
     * PBO names filled by initPixelBuffers; the length sets the ring size.
     */
    long[] pboIds = new long[5];
    int pboIndex = 0;
    /**
     * False until the first read has been dispatched; gates the first callback.
     */
    boolean primed = false;
    long readTimestamp;

    Queue<PendingFrame> pendingFrames = new LinkedList<>();
    Map<Integer, Semaphore> semaphores = new ConcurrentHashMap<>();

    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_PROCESS_TEXTURE = 3;
    private static final int MSG_RELEASE_RECORDING = 4;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 6;
    private static final int MSG_QUIT = 8;

    /**
     * Static, holding the reader only through a weak reference.
     */
    private static class PboHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep the reader reachable.
         */
        private WeakReference<PboImageReader> readerRef;

        /**
         * Constructor.  Instantiate object in thread that will own the Handler.
         */
        public PboHandler(PboImageReader reader) {
            readerRef = new WeakReference<>(reader);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            // Messages are dropped once the reader has been collected.
            PboImageReader encoder = readerRef.get();
            if (encoder == null) {
                Logger.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_START_RECORDING:
                    encoder.handleStartRecording((EGLContext) obj, msg.arg1, msg.arg2);
                    break;
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecording();
                    break;
                case MSG_PROCESS_TEXTURE:
                    encoder.handleFrame((PendingFrame) obj);
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    encoder.handleUpdatedSharedContext((EGLContext) msg.obj);
                    break;
                case MSG_RELEASE_RECORDING:
                    encoder.releaseWaiters();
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
    };

    /**
     * One submitted texture, carried from acquireSemaphore to handleFrame.
     */
    static class PendingFrame {
        int textureId;
        long timestamp;
        boolean flipped;
    }

    private static final String TAG = "PBOImageReader";
}
