/*
 * Feeds camera preview through a SurfaceTexture into a pool of three GL textures on a private
 * handler thread, then passes them to face detection and on to consumers. start reads the caller's
 * current EGL context and posts setup to that thread, where a shared EglCore, the texture and the
 * SurfaceTexture are created once. onFrameAvailable posts each image there, latches it, throttles
 * it to about 30 per second and calls processFrame, which renders into a free PixelTexture and
 * hands it to the detector. onDetectResult queues the frame for pollFrame, peekFrame and
 * renderFrame. release tears down on the same thread and waits for it.
 */
package com.lm.fucamera.display;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.lm.camerabase.common.CameraOrientation;
import com.lm.camerabase.config.AppContext;
import com.lemon.faceu.openglfilter.egl.EglCore;
import com.lm.camerabase.egl.EglWindowSurface;
import com.lm.camerabase.frame.ImageFrame;
import com.lm.camerabase.stats.StatsEvent;
import com.lm.camerabase.stats.StatsRecorder;
import com.lm.camerabase.utils.GlUtils;
import com.lm.camerabase.utils.Logger;
import com.lm.fucamera.camera.CameraDevice;
import com.lm.fucamera.capture.CaptureAction;
import com.lm.fucamera.texture.PixelTexture;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Camera1，SurfaceTexture 纹理预览
 */
public class CameraV1TextureImageProvider extends BaseImageProvider implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "CameraV1TextureImageProvider";

    //内部使用的数据帧池，如有变更注意直接处理索引的循环
    private PixelTexture[] frames = new PixelTexture[3];
    /**
     * Created on the handler thread in start, sharing with the EGL context that was current on the
     * thread calling start, and released in release; non-null means GL setup has already been
     * done.
     */
    private EglCore eglCore = null;
    private EglWindowSurface eglSurface = null;
    /**
     * GL texture that the SurfaceTexture writes camera images into; processFrame passes it to each
     * slot's renderTexture.
     */
    private int textureId = -1;
    //加载到texture中的矩阵，与SurfaceTexture绑定，渲染前updateTexImage
    protected float[] texMatrix = new float[16];
    //外部可能使用的数据帧池
    private PixelTexture lastFrame = null;
    /**
     * Frames whose detection has finished, in arrival order; enqueueFrame adds, pollFrame removes,
     * and peekFrame and renderFrame only look at the head.
     */
    private ConcurrentLinkedQueue<PixelTexture> frameQueue
            = new ConcurrentLinkedQueue<>();

    /**
     * Looper thread that owns all GL work; volatile because start, setSize, release and
     * onFrameAvailable read it from other threads. It is null before the first start and after
     * release.
     */
    private volatile Handler handler = null;

    @Override
    public void init() {
        // Allocates the slot objects once; start and release reset or destroy their contents but
        // keep the same objects.
        for (int i = 0; i < frames.length; ++i) {
            frames[i] = new PixelTexture();
        }

        executor = factory.create();
    }

    @Override
    public void setSize(final int width, final int height) {
        // Only a real size change does work. Resizing is posted to the handler so it runs where
        // the GL context is current; before start has created the handler, only the fields change,
        // and start later applies them through setOutputSize.
        if (surfaceWidth != width || surfaceHeight != height) {
            surfaceWidth = width;
            surfaceHeight = height;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < frames.length; ++i) {
                            frames[i].resize(width, height);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void pause() {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void start() {
        // State 1 means already started, so a second start is ignored.
        if (1 == mState) {
            Logger.w(TAG, "camera has already start~~");
            return;
        }

        Point previewSize = camera.getPreviewSize();
        previewWidth = previewSize.x;
        previewHeight = previewSize.y;
        cameraOrientation = CameraOrientation.fromValue(camera.getDisplayOrientation());

        //每次打开需要重新设置detector监听
        detector.setListener(this);
        if (!detectThread.isRunning()) {
            detectThread.start();
        }
        // Re-arms the one-time stats event that processFrame records on the first processed frame.
        firstFrame.set(true);
        if (detector != null) {
            detector.reset();
        }

        glSurfaceView.resetSurface();

        // Drops frames queued by an earlier session so renderFrame does not show stale textures.
        frameQueue.clear();

        // Read on the calling thread before posting, so the handler thread's EglCore shares
        // textures with the caller's current context.
        final EGLContext eglContext = EGL14.eglGetCurrentContext();
        ensureHandler().post(new Runnable() {
            @Override
            public void run() {
                // GL objects are built only on the first start after construction or release;
                // later starts reuse them and just reset the slots.
                if (null == eglCore) {
                    eglCore = new EglCore(eglContext, 0);
                    eglSurface = new EglWindowSurface(eglCore, previewWidth, previewHeight);
                    // The surface is made current before createTexture so the texture belongs to
                    // this thread's context, which updateTexImage later needs.
                    eglSurface.makeCurrent();

                    textureId = GlUtils.createTexture();
                    surfaceTexture = new SurfaceTexture(textureId);
                    surfaceTexture.setDefaultBufferSize(previewWidth, previewHeight);
                    surfaceTexture.setOnFrameAvailableListener(CameraV1TextureImageProvider.this);

                    Matrix.setIdentityM(texMatrix, 0);
                }

                // Every slot returns to the free state at the current output size, so processFrame
                // can render into any of them.
                for (int i = 0; i < frames.length; ++i) {
                    frames[i].clear();
                    frames[i].clearStatus();
                    frames[i].setOutputSize(surfaceWidth, surfaceHeight);
                    frames[i].available.set(true);
                }

                // Clears any preview callback so images arrive only through the SurfaceTexture
                // listener.
                camera.setPreviewCallback(null);
                camera.openPreview(surfaceTexture, true,
                        new CameraDevice.FocusCallback() {
                            @Override
                            public void onFocusChanged(final boolean autoFocus) {
                                // Focus changes arrive on another thread; the camera info update
                                // is posted so it happens on the same thread that renders the
                                // slots.
                                ensureHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0; i < frames.length; ++i) {
                                            frames[i].updateCameraInfo(camera.getCaptureResult());
                                        }
                                    }
                                });
                            }
                        });
            }
        });
        glSurfaceView.setVisibility(1);
        // State 4 is kept across start; any other state becomes 1.
        mState = (4 == mState ? 4 : 1);
    }

    @Override
    public void resume() {
        if (!detectThread.isRunning()) {
            detectThread.start();
        }

        // Only states 2 and 3 are resumed, reusing the SurfaceTexture created by start.
        if ((2 == mState || 3 == mState)) {
            if (glSurfaceView != null) {
                glSurfaceView.setVisibility(1);
            }
            camera.resumePreview(surfaceTexture);
            mState = 1;
        }
    }

    @Override
    public void release() {
        // Lets the caller block until the handler thread has finished teardown.
        final Semaphore release = new Semaphore(0);

        if (glSurfaceView != null) {
            glSurfaceView.setVisibility(2);
        }

        if (detectThread.isRunning()) {
            detectThread.stop();
        }
        firstFrame.set(true);
        // -1 lets a later start run fully, since start rejects only state 1.
        mState = -1;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Preview is stopped before the SurfaceTexture it writes to is released, and
                    // the window surface is released before the EglCore that owns it.
                    camera.stopPreview();

                    frameQueue.clear();
                    for (int i = 0; i < frames.length; ++i) {
                        frames[i].clearStatus();
                        frames[i].available.set(true);
                        frames[i].destroy();
                    }

                    if (surfaceTexture != null) {
                        surfaceTexture.release();
                        surfaceTexture = null;
                    }

                    if (eglSurface != null) {
                        eglSurface.releaseSurface();
                        eglSurface = null;
                    }

                    if (eglCore != null) {
                        eglCore.release();
                        eglCore = null;
                    }

                    // Quits the looper and clears handler so the next start builds a new thread;
                    // the waiter is released last, so release returns only after all objects are
                    // gone.
                    releaseHandler();
                    release.release();
                }
            });

            // With a null handler nothing was set up, so there is nothing to wait for. An
            // interrupt ends the wait early while teardown may still be running.
            try {
                Logger.i(TAG, "wait to release finish~~");
                release.acquire();
                Logger.i(TAG, "release finish~~");
            } catch (InterruptedException e) {
                Logger.w(TAG, "release waiter interrupt~~");
            }
        }
    }

    @Override
    public int renderFrame(PreviewRenderer.RenderRequest renderRequest) {
        // Peeks rather than polls, so drawing does not consume the frame; with an empty queue it
        // reuses the last polled frame, and -1 means no frame exists yet.
        PixelTexture frame = frameQueue.peek();
        if (null == frame) {
            frame = lastFrame;
        }

        if (null != frame) {
            return frame.getTextureId();
        } else {
            return -1;
        }
    }

    public ImageFrame peekFrame() {
        ImageFrame frame = frameQueue.peek();
        if (frame == null) {
            return lastFrame;
        }
        return frame;
    }

    @Override
    public void requestBitmap(PictureCapture.BitmapCallback callback) {
    }

    @Override
    public Bitmap getLastFrameBitmap() {
        // The read must happen on the handler thread, where the frames' GL context is current, so
        // the caller blocks on the semaphore until the posted read finishes.
        final AtomicReference<Bitmap> bitmapHolder = new AtomicReference<>();
        final Semaphore waiter = new Semaphore(0);

        Logger.i(TAG, "getLastFrameBitmap begin to read~~");

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.i(TAG, "getLastFrameBitmap: " + lastFrame);
                    if (lastFrame != null) {
                        Bitmap bmp = lastFrame.readBitmap();
                        bitmapHolder.set(bmp);
                    }
                } finally {
                    // Released in finally so the caller wakes even if readBitmap throws; the
                    // result then stays null.
                    waiter.release();
                }
            }
        });

        try {
            Logger.i(TAG, "getLastFrameBitmap wait to read finish~~");
            waiter.acquire();
            Logger.i(TAG, "getLastFrameBitmap read finish~~");
        } catch (InterruptedException e) {
            Logger.w(TAG, "getLastFrameBitmap waiter interrupt~~");
        }

        return bitmapHolder.get();
    }

    private boolean processFrame() {
        // Records its stats event only once per start, on the first image that reaches processing.
        if (firstFrame.compareAndSet(true, false)) {
            StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(22));
        }

        boolean fd = false;
        synchronized (syncLock) {
            PixelTexture frame = null;
            // The transform matrix changes with each updateTexImage, so it is fetched again before
            // rendering into a slot.
            surfaceTexture.getTransformMatrix(texMatrix);
            // Uses the first free slot whose renderTexture succeeds; if every slot is taken, frame
            // stays null and this camera image is not detected.
            for (int i = 0; i < frames.length; ++i) {
                if (frames[i].available.get() &&
                        frames[i].renderTexture(camera.getCaptureResult(),
                                textureId,
                                texMatrix)) {
                    frame = frames[i];
                    break;
                }
            }

            boolean detectFacePoints = !AppContext.getInstance().skipIdleDetect
                    || frame != null;
            // A slot that is still being detected is not sent again.
            if (detector != null && detectThread != null &&
                    detectFacePoints
                    && frame != null
                    && !frame.detecting.get()) {
                fd = detector.detect(frame, CameraOrientation.NORMAL, getDirection());
            }

            // When detection did not take the frame, the view is redrawn now; when it did, the
            // redraw is left to the detection path.
            if (!fd && glSurfaceView != null) {
                glSurfaceView.requestRender();
            }

            if (fd) {
                StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(15));
            }
            return fd;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // SurfaceTexture calls this off the GL thread, so all work is posted to the handler, where
        // the texture's context is current for updateTexImage. A null handler, as after release,
        // drops the notification.
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                // Can be null when a notification was queued before release tore the
                // SurfaceTexture down.
                if (surfaceTexture == null) {
                    Logger.e(TAG, "mSurfaceTexture == null");
                    return;
                }

                try {
                    surfaceTexture.updateTexImage();
                } catch (Throwable err) {
                }

                // Counts frames in windows of just over one second for the log.
                if (System.currentTimeMillis() - fpsTimestamp > 1000) {
                    fpsTimestamp = System.currentTimeMillis();
                    Logger.i(TAG, "on preview Frame fps:" + fpsFrames);
                    fpsFrames = 0;
                } else {
                    fpsFrames++;
                }

                //按约30fps限制处理的帧数，超出则丢帧
                if (System.currentTimeMillis() - dropTimestamp < (dropFrames + 1) * 33) {
                    // A frame is accepted only once (dropFrames + 1) * 33 ms have passed since the
                    // first accepted frame, and each accepted frame raises dropFrames by one. For
                    // example, with dropFrames at 1 and frames arriving 33 ms apart, the one at 33
                    // ms is dropped (33 < 66) and the one at 66 ms passes, so the rate settles
                    // near 30 per second; after a stall, several frames can pass back to back.
                    Logger.d(TAG, "too many frame from camera, drop it");
                    return;
                }

                // In state 2 the image is latched but not processed, so the preview stays frozen.
                if (2 == mState) {
                    Logger.i(TAG, "onPreviewFrame taking picture, freeze!!" + this);
                } else {
                    StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(14));

                    // The budget's start time is set only once, on the first accepted frame.
                    if (-1 == dropTimestamp) {
                        dropTimestamp = System.currentTimeMillis();
                    }
                    dropFrames += 1;

                    processFrame();
                }
            }
        });
    }

    @Override
    public void onDetectResult(boolean hasFace, ImageFrame frame) {
        StatsRecorder.getInstance().getRecorder().record(StatsEvent.createWithFlag(17, hasFace));

        if (frame instanceof PixelTexture) {
            PixelTexture pixelTexture = (PixelTexture) frame;

            // A pending detectResultHolder consumes this result: it is notified once and cleared,
            // and the frame is freed instead of queued.
            if (null != detectResultHolder) {
                Logger.i(TAG, "mBitmapDetectResultHolder notify~");
                detectResultHolder.notifyResult();
                detectResultHolder = null;
                pixelTexture.inUse = false;
            } else if (2 == mState) {
                Logger.i(TAG, "current state is pause, skip!!~");
                pixelTexture.inUse = false;
            } else {
                enqueueFrame(frame);

                if (detectThread != null) {
                    detectThread.onDetectFinished(hasFace);
                }
                if (frameListener != null) {
                    frameListener.onImageAvailable(this);
                }
                onFrameDetected();

                //检测帧率
                if (System.currentTimeMillis() - detectFpsTimestamp > 1000) {
                    detectFpsTimestamp = System.currentTimeMillis();
                    Logger.i(TAG, "on Detect finish fps:" + detectFpsCount);
                    detectFpsCount = 0;
                } else {
                    detectFpsCount += 1;
                }
            }
        }
    }

    @Override
    public void setFrameListener(CaptureAction l) {
        super.setFrameListener(l);
    }

    /**
     * Removes the head and remembers it as lastFrame, which renderFrame, peekFrame, getPreviewSize
     * and getLastFrameBitmap fall back to; an empty queue leaves lastFrame unchanged.
     */
    public ImageFrame pollFrame() {
        PixelTexture frame = frameQueue.poll();
        if (frame != null) {
            lastFrame = frame;
        }
        return frame;
    }

    public void notifyFrameReady() {
        // Signals the listener again only while frames are still waiting.
        if (frameQueue.size() != 0 && frameListener != null) {
            frameListener.onImageAvailable(this);
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public Point getPreviewSize() {
        // Returns the same Point object until lastFrame's size changes; with no polled frame yet
        // it returns the earlier value, which may be null.
        if (lastFrame != null) {
            int width = lastFrame.getWidth();
            int height = lastFrame.getHeight();

            if (previewSize == null ||
                    previewSize.x != width ||
                    previewSize.y != height) {
                previewSize = new Point(width, height);
            }
        }

        return previewSize;
    }

    private void enqueueFrame(ImageFrame frame) {
        PixelTexture pixelTexture = (PixelTexture) frame;
        // Marks the slot as taken so processFrame will not render over it while it waits in the
        // queue.
        pixelTexture.available.set(false);

        pixelTexture.getFaceResult().handled = false;
        // Faces are mapped to the output surface size; the returned count decides between found
        // and lost below.
        int count = detector.transformFaces(pixelTexture.getFaceResult(), surfaceWidth, surfaceHeight);

        frameQueue.offer(pixelTexture);

        if (null != faceCallback) {
            if (count > 0) {
                // Passes a copy of the rect so the callback cannot change the frame's own result;
                // only the first face's points are reported.
                Rect rectCopy = new Rect(pixelTexture.getFaceResult().faceRect);
                faceCallback.onFaceDetected(rectCopy, pixelTexture.getFaceResult().faceInfos[0].getPoints());
            } else {
                faceCallback.onFaceLost();
            }
        }
    }

    private Handler ensureHandler() {
        // Starts the looper thread lazily, on first use after construction or release.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("surface-texture-handler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    private void releaseHandler() {
        if (handler != null) {
            // quit drops any messages still pending, so work posted after teardown began does not
            // run.
            handler.getLooper().quit();
            handler = null;
        }
    }
}
