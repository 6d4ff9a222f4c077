/*
 * Receives Camera1 preview images as NV21 byte arrays and turns them into detected, drawn frames.
 * onPreviewFrame stores each image in frameBuffer, either directly or through a YuvBufferPool, and
 * posts message 1000; handleMessage runs processPreview, which runs the detector or requests a
 * redraw. renderFrame, called for each draw, copies the current frame into the render request,
 * converts it with a lazily created YuvFrameProcessor and, in pool mode, posts the next processing
 * message. callbackPending keeps at most one message outstanding, and previewAllowed gates pooled
 * images between detection and drawing.
 */
package com.lm.fucamera.display;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Message;

import com.lm.camerabase.common.CameraOrientation;
import com.lm.camerabase.common.message.MessageCenter;
import com.lm.camerabase.config.AppContext;
import com.lm.camerabase.frame.FrameBuffer;
import com.lm.camerabase.frame.ImageFrame;
import com.lm.camerabase.stats.StatsEvent;
import com.lm.camerabase.stats.StatsRecorder;
import com.lm.camerabase.utils.GlUtils;
import com.lm.camerabase.utils.KeyedMessageRef;
import com.lm.camerabase.utils.Logger;
import com.lm.camerabase.utils.JniYuvEntry;
import com.lm.fucamera.camera.YuvBuffer;
import com.lm.fucamera.camera.YuvBufferPool;
import com.lm.fucamera.capture.CaptureAction;
import com.lm.fucamera.processor.FrameProcessor;
import com.lm.fucamera.processor.YuvFrameProcessor;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera1，GLSurfaceView 预览
 */
public class CameraV1YuvImageProvider extends BaseImageProvider
        implements Camera.PreviewCallback, MessageCenter.MessageHandler {
    private static final String TAG = "CameraV1YuvImageProvider";
    private static final KeyedMessageRef<Integer> messageKey = new KeyedMessageRef<>(1000, 1100);

    /**
     * In pool mode, true lets processPreview load the next pooled image; a detect result or a new
     * frame listener clears it and renderFrame sets it again, so at most one new image is loaded
     * per draw.
     */
    private AtomicBoolean previewAllowed = new AtomicBoolean(true);
    /**
     * True while a processing message is posted and not yet finished; processPreview clears it in
     * finally, so messages from the camera and render paths never pile up.
     */
    private AtomicBoolean callbackPending = new AtomicBoolean(false);
    private FrameProcessor frameProcessor;
    private FrameBuffer frameBuffer;
    /**
     * Null unless the app config enables the preview buffer pool; the choice is made once, in the
     * constructor.
     */
    private YuvBufferPool previewBufferPool;

    public CameraV1YuvImageProvider() {
        // Registers with MessageCenter before any preview starts, so message 1000 reaches
        // handleMessage.
        MessageCenter.getInstance().register(messageKey, this);
        frameBuffer = new FrameBuffer();

        Boolean usePool = AppContext.getInstance().usePreviewCbBufPool.get();
        previewBufferPool = usePool ? new YuvBufferPool() : null;
        Logger.i(TAG, "CameraV1YuvImageProvider usePreviewCbBufPool? " + usePool);
    }

    @Override
    public void init() {
        executor = factory.create();
    }

    @Override
    public void start() {
        if (1 == mState) {
            Logger.w(TAG, "camera has already start~~");
            return;
        }

        Point previewSize = camera.getPreviewSize();
        previewWidth = previewSize.x;
        previewHeight = previewSize.y;

        // Each start replaces the SurfaceTexture under surfaceLock; it serves only as the preview
        // target, since images arrive through onPreviewFrame.
        synchronized (surfaceLock) {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }

            surfaceTexture = new SurfaceTexture(GlUtils.createTexture());
            surfaceTexture.setDefaultBufferSize(previewWidth, previewHeight);
        }
        cameraOrientation = CameraOrientation.fromValue(camera.getDisplayOrientation());

        //每次打开需要重新设置detector监听
        detector.setListener(this);
        if (!detectThread.isRunning()) {
            detectThread.start();
        }
        if (null != frameBuffer) {
            frameBuffer.clear();
        }
        // Registers this object for byte-array callbacks before preview resumes.
        camera.setPreviewCallback(this);
        camera.resumePreview(surfaceTexture);

        firstFrame.set(true);
        previewAllowed.set(true);
        if (null != frameBuffer) {
            frameBuffer.clearStatus();
        }
        if (detector != null) {
            detector.reset();
        }

        // resetRenderState is queued onto the view's GL thread rather than called here.
        glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                glSurfaceView.resetRenderState();
            }

        });
        glSurfaceView.setVisibility(1);
        mState = (4 == mState ? 4 : 1);
    }

    @Override
    public void resume() {
        if (!detectThread.isRunning()) {
            detectThread.start();
        }

        // Resumes only states 2 and 3, and only after start has created a SurfaceTexture.
        if ((2 == mState || 3 == mState) && null != surfaceTexture) {
            if (glSurfaceView != null) {
                glSurfaceView.setVisibility(1);
            }
            if (null != frameBuffer) {
                frameBuffer.clearStatus();
            }
            previewAllowed.set(true);
            camera.resumePreview(null);
            mState = 1;
        }
    }

    @Override
    public int renderFrame(PreviewRenderer.RenderRequest renderRequest) {
        // Starts from the last good texture so a skipped or failed process still returns something
        // drawable.
        int tex = lastResult;

        // The processor is created on the first render that finds data, on the thread calling
        // renderFrame, and again after onStop destroys it.
        if (null == frameProcessor && frameBuffer.hasData()) {
            frameProcessor = new YuvFrameProcessor();
            frameProcessor.init();
            frameProcessor.onSizeChanged(surfaceWidth, surfaceHeight);
        }
        if ((1 == mState || 2 == mState)
                && null != frameProcessor) {

            // Copies the locked frame into a new buffer so the request keeps valid data after
            // unlock; duplicate leaves the shared buffer's position untouched, and rewind makes
            // the copy readable from the start. Unlock runs even when no frame was available.
            if (null != renderRequest && null != frameBuffer) {
                ImageFrame.FrameData out = frameBuffer.lockFrameData();
                if (null != out) {
                    renderRequest.mirror = out.mirror;
                    renderRequest.width = out.width;
                    renderRequest.height = out.height;
                    renderRequest.format = 0;
                    renderRequest.data = (ByteBuffer) ByteBuffer.allocate(out.data.capacity()).put(out.data.duplicate()).rewind();
                    renderRequest.rotation = out.rotation;
                }

                frameBuffer.unlockFrameData();
            }

            tex = frameProcessor.process(frameBuffer, renderWidth, renderHeight);
            // -1 from process keeps the previous texture.
            if (-1 == tex) {
                tex = lastResult;
            }
            lastResult = tex;
        }
        // State 4 always shows the last texture and, below, keeps the gate closed to new pooled
        // images.
        if (4 == mState) {
            tex = lastResult;
        }
        previewAllowed.set(4 != mState);

        //缓冲池模式下，通知处理下一帧预览数据
        if (null != previewBufferPool && callbackPending.compareAndSet(false, true)) {
            // Argument 1 marks the render path; processPreview then skips the redraw request it
            // makes for the camera path.
            MessageCenter.getInstance().send(1000, 1);
        }
        return tex;
    }

    @Override
    public void requestBitmap(final PictureCapture.BitmapCallback callback) {
        if (null != callback) {
            ImageFrame.FrameData frameData = frameBuffer.lockFrameData();
            // A missing frame still needs the matching unlock before failure is reported.
            if (frameData == null) {
                frameBuffer.unlockFrameData();
                callback.onFailed();
                return;
            }

            int width = frameData.width;
            int height = frameData.height;
            // The size is halved until either side drops below 1024. For example, 2560x1920
            // becomes 1280x960.
            while (width >= 1024 && height >= 1024) {
                // Both sides must reach 1024: 1920x1080 becomes 960x540, while 1280x720 is left as
                // is.
                width /= 2;
                height /= 2;
            }
            //宽高取偶数
            width = width & ~1;
            height = height & ~1;

            // Four bytes per pixel for the ABGR output; the NV21 source stays locked until
            // conversion is done.
            ByteBuffer dst = ByteBuffer.allocate(width * height * 4);
            JniYuvEntry.nv21RotateAndScaleToAbgr(
                    frameData.data.array(),
                    frameData.width,
                    frameData.height,
                    frameData.rotation,
                    frameData.mirror,
                    dst.array(),
                    width,
                    height);

            // A 90 or 270 degree rotation turns the image on its side, so the bitmap's sides are
            // swapped to match.
            if (frameData.rotation == 90 || frameData.rotation == 270) {
                int temp = width;
                width = height;
                height = temp;
            }
            frameBuffer.unlockFrameData();

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            dst.position(0);
            bitmap.copyPixelsFromBuffer(dst);

            callback.onBitmap(bitmap);
        }
    }

    @Override
    public Bitmap getLastFrameBitmap() {
        // Copies under the lock and converts afterwards, so camera updates wait only for the copy;
        // unlike requestBitmap, the output keeps full size.
        ImageFrame.FrameData frameData = frameBuffer.lockFrameData();
        final ImageFrame.FrameData out = FrameBuffer.copy(frameData);
        frameBuffer.unlockFrameData();

        if (out == null) {
            return null;
        }

        int width = out.width;
        int height = out.height;
        ByteBuffer dst = ByteBuffer.allocate(width * height * 4);
        JniYuvEntry.nv21RotateAndScaleToAbgr(out.data.array(), out.width, out.height, out.rotation,
                out.mirror, dst.array(), width, height);

        if (out.rotation == 90 || out.rotation == 270) {
            int temp = width;
            width = height;
            height = temp;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        dst.position(0);
        bitmap.copyPixelsFromBuffer(dst);
        return bitmap;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(13));
        if (System.currentTimeMillis() - fpsTimestamp > 1000) {
            StatsRecorder.getInstance().getRecorder().record(StatsEvent.createWithValue(23, fpsFrames));
            fpsTimestamp = System.currentTimeMillis();
            Logger.i(TAG, "on preview Frame fps:" + fpsFrames);
            fpsFrames = 0;
        } else {
            fpsFrames++;
        }

        // In state 2 the buffer goes straight back to the camera and the preview stays frozen.
        if (2 == mState) {
            Logger.i(TAG, "onPreviewFrame taking picture, freeze!!" + this);
            camera.addCallbackBuffer(data);
        } else {
            StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(14));

            if (null != frameObserver) {
                frameObserver.onPreviewData(data, previewWidth, previewHeight);
            }

            // Only state 1 stores images; in pool mode the array that enqueue returns is the one
            // given back to the camera below.
            if (mState == 1) {
                if (previewBufferPool != null) {
                    data = previewBufferPool.enqueue(camera, data, previewWidth, previewHeight);
                } else {
                    frameBuffer.update(camera, data, surfaceWidth, surfaceHeight);
                }
            }

            // Hands the array back so the camera can fill it again; argument 0 on the message
            // marks the camera path.
            camera.addCallbackBuffer(data);
            if (callbackPending.compareAndSet(false, true)) {
                MessageCenter.getInstance().send(1000, 0);
            }
        }
    }

    private boolean processPreview(int from) {
        boolean det = false;
        try {
            // In pool mode, images are pulled into frameBuffer here rather than in onPreviewFrame.
            if (null != previewBufferPool) {
                // The gate stays closed until the next draw; a camera-path call still asks for a
                // redraw, so drawing, which reopens the gate, keeps happening.
                if (!previewAllowed.get()) {
                    if (0 == from) {
                        glSurfaceView.requestRender();
                    }
                    return false;
                }

                // A busy detector leaves the image in the pool for a later message.
                if (detector.isBusy()) {
                    return false;
                }
                YuvBuffer buffer = previewBufferPool.dequeue(previewWidth, previewHeight);

                if (null == buffer) {
                    return false;
                }
                // Once the data is copied into frameBuffer, the pool buffer is recycled.
                frameBuffer.update(buffer.getCamera(), buffer.getData(), surfaceWidth, surfaceHeight);
                previewBufferPool.recycle(buffer);
            }

            if (firstFrame.compareAndSet(true, false)) {
                StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(22));
            }

            synchronized (syncLock) {
                // Detection runs unless idle detection is skipped and the gate is closed.
                boolean fd = !AppContext.getInstance().skipIdleDetect
                        || previewAllowed.get();
                if (detector != null && detectThread != null && fd) {
                    det = detector.detect(frameBuffer, cameraOrientation, getDirection());
                }

                // Images the detector did not take are drawn right away.
                if (!det && glSurfaceView != null) {
                    glSurfaceView.requestRender();
                }

                if (det) {
                    StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(15));
                }
                return det;
            }
        } finally {
            // Cleared on every exit, early returns included, so the next camera or render event
            // can post again.
            callbackPending.set(false);
        }
    }

    @Override
    public void onDetectResult(boolean hasFace, ImageFrame frame) {
        // Closes the gate before the base handling so no new pooled image is loaded until
        // renderFrame runs.
        previewAllowed.set(false);

        super.onDetectResult(hasFace, frame);
    }

    @Override
    public void setFrameListener(CaptureAction l) {
        // Closes the gate for the same reason when the frame listener changes.
        previewAllowed.set(false);

        super.setFrameListener(l);
    }

    @Override
    public void onStop() {
        // The next renderFrame that finds data builds a new processor.
        if (null != frameProcessor) {
            frameProcessor.destroy();
            frameProcessor = null;
        }
    }

    @Override
    public Point getPreviewSize() {
        // Size comes from the processor; the same Point is returned until it changes, and before
        // any processor exists the earlier value, possibly null, is returned.
        if (frameProcessor != null) {
            int width = frameProcessor.getWidth();
            int height = frameProcessor.getHeight();

            if (previewSize == null ||
                    previewSize.x != width ||
                    previewSize.y != height) {
                previewSize = new Point(width, height);
            }
        }

        return previewSize;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // For message 1000, arg1 tells processPreview which path posted it; every message is
        // reported as handled.
        switch (msg.what) {
            case 1000:
                processPreview(msg.arg1);
                break;

            default:
        }
        return true;
    }
}
