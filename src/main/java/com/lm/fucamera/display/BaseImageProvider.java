/*
 * Shared base for camera image providers. It owns the camera singleton, a face detector with its
 * executor, the numeric provider state and the hand-off of detection results. Subclasses supply
 * init, start, resume, renderFrame, the frame bitmaps and onStop; the base methods change mState
 * and call into these. onDetectResult stores the newest frame, wakes one waiter and notifies the
 * face callback, then the provider listener; fillFaceResult later copies faces from that stored
 * frame. stop and release both end in onStop, and release routes it through the host's queueEvent
 * when a host is set.
 */
package com.lm.fucamera.display;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import com.lm.camerabase.common.CameraOrientation;
import com.lm.camerabase.config.AppContext;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.detect.OrientationProvider;
import com.lm.camerabase.frame.ImageFrame;
import com.lm.fucamera.camera.CameraDevice;
import com.lm.fucamera.camera.CameraV1;
import com.lm.fucamera.capture.CaptureAction;
import com.lm.fucamera.sensor.ProviderFactory;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Common part of the camera image providers: the camera (CameraV1), the face detector and its
 * thread, the provider state and the hand-over of detected frames to the renderer.
 *
 * mState: -1 released, 1 running, 2 paused (taking a picture), 3 stopped, 4 frozen.
 */
public abstract class BaseImageProvider implements CameraImageProvider, FaceDetector.DetectListener {

    /** What the provider needs of the view that renders it (FuCameraCore). */
    public interface PreviewHost {
        void resetSurface();

        void resetRenderState();

        void setVisibility(int flags);

        void requestRender();

        /**
         * release hands onStop to this method instead of calling it directly whenever a host is
         * set.
         */
        void queueEvent(Runnable runnable);
    }

    /**
     * Supplies the executor that DetectThread.start installs when there is none or the current one
     * is shut down. The default creates a single-thread executor.
     */
    public interface ExecutorFactory {
        ExecutorService create();
    }

    public interface FaceCallback {
        void onFaceDetected(Rect faceRect, PointF[] points);

        void onFaceLost();
    }

    public interface FrameObserver {
        void onPreviewData(byte[] data, int width, int height);
    }

    /** A waiter for the next detection result. */
    public static class DetectResultHolder {
        /**
         * A count of one: the first notifyResult releases every await, and later calls change
         * nothing.
         */
        private final CountDownLatch latch = new CountDownLatch(1);

        public void notifyResult() {
            latch.countDown();
        }

        /**
         * Returns false if the timeout ends before a result arrives.
         */
        public boolean await(long timeoutMs) throws InterruptedException {
            return latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    /** Whether detection runs; hands the provider's executor to the detector while it does. */
    public class DetectThread {
        private volatile boolean running;
        private volatile int detectedFrames;
        private volatile int faceFrames;

        public boolean isRunning() {
            return running;
        }

        /**
         * A new executor is made only when it is missing or shut down, so repeated starts reuse
         * the same one.
         */
        public void start() {
            if (executor == null || executor.isShutdown()) {
                executor = factory.create();
            }
            detector.setExecutor(executor);
            running = true;
        }

        /**
         * The executor is not shut down here, so a later start reuses it.
         */
        public void stop() {
            running = false;
            detector.setExecutor(null);
        }

        public void onDetectFinished(boolean hasFace) {
            detectedFrames++;
            if (hasFace) {
                faceFrames++;
            }
        }

        public int getDetectedFrames() {
            return detectedFrames;
        }

        public int getFaceFrames() {
            return faceFrames;
        }
    }

    protected ExecutorFactory factory = new ExecutorFactory() {
        @Override
        public ExecutorService create() {
            return Executors.newSingleThreadExecutor();
        }
    };
    protected ExecutorService executor;

    protected final CameraV1 camera = CameraV1.getInstance();
    protected FaceDetector detector = new FaceDetector();
    protected final DetectThread detectThread = new DetectThread();
    protected PreviewHost glSurfaceView;
    protected OrientationProvider orientationProvider;

    /**
     * Starts at -1, the released value. isRunning is true only for 1, 2 and 4.
     */
    protected volatile int mState = -1;
    protected int surfaceWidth;
    protected int surfaceHeight;
    protected int renderWidth;
    protected int renderHeight;
    protected int previewWidth;
    protected int previewHeight;
    protected Point previewSize;
    protected CameraOrientation cameraOrientation = CameraOrientation.NORMAL;
    protected int lastResult = -1;

    protected SurfaceTexture surfaceTexture;
    protected final Object surfaceLock = new Object();
    protected final Object syncLock = new Object();
    /**
     * release sets this back to true, so each new run starts with it set.
     */
    protected final java.util.concurrent.atomic.AtomicBoolean firstFrame = new java.util.concurrent.atomic.AtomicBoolean(true);

    protected long fpsTimestamp;
    protected int fpsFrames;
    protected long dropTimestamp = -1;
    protected int dropFrames;
    protected long detectFpsTimestamp;
    protected int detectFpsCount;

    /**
     * onDetectResult clears this before notifying, so each holder is woken at most once, and a
     * waiter must set a new holder for each result.
     */
    protected volatile DetectResultHolder detectResultHolder;
    protected volatile ImageProvider.ProviderListener frameListener;
    protected volatile FaceCallback faceCallback;
    protected volatile FrameObserver frameObserver;
    protected volatile CaptureAction captureAction;

    /**
     * The newest frame passed to onDetectResult; fillFaceResult copies its faces.
     */
    private volatile ImageFrame lastDetectedFrame;

    /**
     * Texture coordinates for a full-screen strip (GlCoordinates.VERTEX_COORDS) that rotate the
     * image clockwise by rotation and flip it horizontally and/or vertically.
     */
    public static float[] createTexCoords(CameraOrientation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords;
        switch (rotation) {
            case ROTATION_90:
                // Worked example: the bottom-left vertex samples (1,1) and the top-right vertex
                // samples (0,0).
                coords = new float[]{1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f};
                break;
            case ROTATION_180:
                coords = new float[]{1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};
                break;
            case ROTATION_270:
                coords = new float[]{0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
                break;
            case NORMAL:
            default:
                // This is GlCoordinates.TEXTURE_COORDS mirrored in t: the bottom-left vertex
                // samples (0,1). With flipVertical true, NORMAL gives back exactly {0,0, 1,0, 0,1,
                // 1,1}.
                coords = new float[]{0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};
                break;
        }
        // Even indices are s values. For example, NORMAL with flipHorizontal becomes {1,1, 0,1,
        // 1,0, 0,0}.
        if (flipHorizontal) {
            for (int i = 0; i < coords.length; i += 2) {
                coords[i] = 1f - coords[i];
            }
        }
        if (flipVertical) {
            for (int i = 1; i < coords.length; i += 2) {
                coords[i] = 1f - coords[i];
            }
        }
        return coords;
    }

    public abstract void init();

    public abstract void start();

    public abstract void resume();

    /** Stops the camera preview and detection and frees the preview texture; start() begins again. */
    public void release() {
        if (glSurfaceView != null) {
            glSurfaceView.setVisibility(2);
        }
        if (detectThread.isRunning()) {
            detectThread.stop();
        }
        // mState becomes -1 before the camera stops, so isRunning reports false from this point
        // on.
        firstFrame.set(true);
        mState = -1;
        camera.stopPreview();
        camera.setPreviewCallback(null);
        // The texture is released under surfaceLock and set to null, so a second release skips it.
        synchronized (surfaceLock) {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }
        if (glSurfaceView != null) {
            // With a host, onStop runs later through queueEvent and may run after release returns.
            // Without a host, it runs here on the calling thread.
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    onStop();
                }
            });
        } else {
            onStop();
        }
    }

    public abstract int renderFrame(PreviewRenderer.RenderRequest renderRequest);

    public abstract void requestBitmap(PictureCapture.BitmapCallback callback);

    public abstract Bitmap getLastFrameBitmap();

    public abstract void onStop();

    @Override
    public abstract Point getPreviewSize();

    public void setPreviewHost(PreviewHost host) {
        this.glSurfaceView = host;
    }

    public void setExecutorFactory(ExecutorFactory factory) {
        this.factory = factory;
    }

    public void setFaceCallback(FaceCallback callback) {
        this.faceCallback = callback;
    }

    public void setFrameObserver(FrameObserver observer) {
        this.frameObserver = observer;
    }

    public FaceDetector getDetector() {
        return detector;
    }

    public int getState() {
        return mState;
    }

    /** The size frames are shown at (the GL surface). */
    public void setSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        renderWidth = width;
        renderHeight = height;
    }

    /** Holds new frames (taking a picture); resume() goes on. */
    public void pause() {
        // Only a running provider (1) pauses. In any other state this does nothing.
        if (1 == mState) {
            mState = 2;
        }
    }

    /** Stops the camera preview; resume() restarts it. */
    public void stop() {
        // The preview is stopped only from states 1, 2 or 4, but onStop runs in every state,
        // including after release (-1).
        if (1 == mState || 2 == mState || 4 == mState) {
            camera.stopPreview();
            mState = 3;
        }
        onStop();
    }

    /** Keeps showing the last frame while the camera runs on (4), or lets frames through (1). */
    public void setFrozen(boolean frozen) {
        // Freezing works only from 1 and unfreezing only from 4. For example, setFrozen(true)
        // while paused leaves mState at 2.
        if (frozen && 1 == mState) {
            mState = 4;
        } else if (!frozen && 4 == mState) {
            mState = 1;
        }
    }

    protected int getDirection() {
        if (orientationProvider == null) {
            // Created on first use from the app context, then reused for every later call.
            orientationProvider = ProviderFactory.create(AppContext.getContext());
        }
        return orientationProvider.getDirection();
    }

    protected void onFrameDetected() {
    }

    /** A detection ended: keeps frame as the latest result and tells the renderer. */
    @Override
    public void onDetectResult(boolean hasFace, ImageFrame frame) {
        // Stored first, so any listener below that calls fillFaceResult already sees this frame.
        lastDetectedFrame = frame;
        detectThread.onDetectFinished(hasFace);
        DetectResultHolder holder = detectResultHolder;
        if (holder != null) {
            detectResultHolder = null;
            holder.notifyResult();
        }
        // frame may be null. Then no face callback runs, but onFrameDetected and the listener
        // still do.
        if (faceCallback != null && frame != null) {
            FaceFrame result = frame.getFaceResult();
            if (result.faceCount > 0) {
                // Only the first face is reported. faceRect is copied into a new Rect, so the
                // callback gets its own object.
                faceCallback.onFaceDetected(new Rect(result.faceRect), result.faceInfos[0].getPoints());
            } else {
                faceCallback.onFaceLost();
            }
        }
        onFrameDetected();
        ImageProvider.ProviderListener listener = frameListener;
        if (listener != null) {
            listener.onImageAvailable(this);
        }
    }

    /** A capture is about to be taken of the current frame. */
    public void setFrameListener(CaptureAction action) {
        captureAction = action;
    }

    public CaptureAction getCaptureAction() {
        return captureAction;
    }

    @Override
    public CameraDevice getCameraDevice() {
        return camera;
    }

    @Override
    public void setListener(ImageProvider.ProviderListener listener) {
        frameListener = listener;
    }

    @Override
    public int getTextureId() {
        return renderFrame(null);
    }

    @Override
    public void fillFaceResult(FaceFrame result, int width, int height) {
        if (result == null) {
            return;
        }
        // The volatile field is read once, so a concurrent onDetectResult cannot swap the frame
        // partway through this method.
        ImageFrame frame = lastDetectedFrame;
        if (frame == null) {
            // Before any detection, the result is reset rather than left holding old faces.
            result.reset();
            return;
        }
        FaceFrame detected = frame.getFaceResult();
        // The copy is made while holding the detected FaceFrame's monitor, so code locking the
        // same object cannot change it mid-copy. The transform to width x height then runs on the
        // copy, outside the lock.
        synchronized (detected) {
            result.set(detected);
        }
        detector.transformFaces(result, width, height);
    }

    @Override
    public boolean isRunning() {
        return 1 == mState || 2 == mState || 4 == mState;
    }

    @Override
    public int fetchTexture(FramePixels.PixelFrame pixels) {
        // The texture id is fetched first. pixels is filled only when a last-frame bitmap exists;
        // otherwise it is left unchanged.
        int texture = getTextureId();
        if (pixels != null) {
            Bitmap bitmap = getLastBitmap();
            if (bitmap != null) {
                // The bitmap's bytes are copied, then read as ints in the ByteBuffer's default
                // big-endian order, four bytes per int. For example, a 2x2 bitmap gives 16 bytes
                // and 4 ints.
                IntBuffer buffer = IntBuffer.allocate(bitmap.getWidth() * bitmap.getHeight());
                ByteBuffer bytes = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() * 4);
                bitmap.copyPixelsToBuffer(bytes);
                bytes.rewind();
                buffer.put(bytes.asIntBuffer());
                buffer.rewind();
                pixels.width = bitmap.getWidth();
                pixels.height = bitmap.getHeight();
                // The rows keep the bitmap's order, top row first, so no flip is requested.
                pixels.flipY = false;
                pixels.pixels = buffer;
                pixels.format = FramePixels.FORMAT_RGBA;
            }
        }
        return texture;
    }

    @Override
    public Bitmap getLastBitmap() {
        return getLastFrameBitmap();
    }
}
