/*
 * Joins the camera's frame source, the GL display renderer and the camera controller to one GL
 * view. The constructor picks a texture or YUV provider, links the provider and DisplayRender to
 * each other and to the view, and installs a default effect chain and renderer listener. The
 * GLSurfaceView callbacks go to DisplayRender first, then to each registered listener, then to the
 * recording drawer, all on the GL thread. Lifecycle calls from the app (start, pause, capture,
 * release) are forwarded to the provider and the renderer, and GL-bound work is posted through
 * queueEvent.
 */
package com.lm.fucamera.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.PersonFaceData;
import com.lemon.faceu.plugin.camera.fpsreport.CameraEventHandler;
import com.lemon.faceu.plugin.camera.render.FilterRenderer;
import com.lemon.faceu.plugin.camera.render.RendererCallback;
import com.lm.camerabase.config.RenderConfig;
import com.lm.camerabase.stats.StatsRecorder;
import com.lm.camerabase.utils.Logger;
import com.lm.fucamera.camera.CameraDevice;
import com.lm.fucamera.camera.CameraV1;
import com.lm.fucamera.capture.CaptureAction;
import com.lm.fucamera.controller.CameraController;
import com.lm.fucamera.filter.FrameRender;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The camera view's core: owns the image provider (YUV or texture), the display renderer, the
 * face detector and the CameraController, and is the view's GLSurfaceView.Renderer.
 */
public class FuCameraCore implements GLSurfaceView.Renderer, Renderer, BaseImageProvider.PreviewHost {
    private static final String TAG = "FuCameraCore";
    /** One handler for all views, so each camera event is counted once. */
    private static final CameraEventHandler CAMERA_EVENT_HANDLER = new CameraEventHandler();

    private final GlView glView;
    private final BaseImageProvider provider;
    private final DisplayRender displayRender;
    private final CameraController controller;
    /**
     * Copy-on-write, so the GL thread's loops over listeners work on a snapshot while other
     * threads add or remove.
     */
    private final CopyOnWriteArrayList<GLRendererListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Only replaced inside queued tasks; volatile because onDrawFrame reads it on each frame.
     */
    private volatile GLRendererListener recorderDrawer;
    /**
     * Never null, since setCaptureOptions replaces null with a default.
     */
    private CaptureOptions captureOptions = new CaptureOptions();
    /**
     * Set and cleared on the GL thread and readable from any thread through isSurfaceReady.
     */
    private volatile boolean surfaceReady;

    public FuCameraCore(GlView glView, boolean textureProvider, RenderConfig config) {
        this.glView = glView;
        // The provider kind is fixed for this core's lifetime; the provider learns its host before
        // init.
        provider = textureProvider ? new CameraV1TextureImageProvider() : new CameraV1YuvImageProvider();
        provider.setPreviewHost(this);
        provider.init();
        // A null config is replaced by a default RenderConfig.
        displayRender = new DisplayRender(config == null ? new RenderConfig() : config);
        displayRender.setGlView(glView);
        displayRender.setImageProvider(provider);
        controller = new CameraController(this);
        // The app's effect chain (empty until the camera page builds one with CombineInfoBuilder
        // and sets it through setFilterChain), its GL listener and the camera stats handler.
        setFilterChain(new PersonFaceData());
        addRendererListener(new RendererCallback());
        // The same static handler is passed to register by every core that is built.
        StatsRecorder.getInstance().register(CAMERA_EVENT_HANDLER);
    }

    /** Draws every preview frame through {@code chain} from the next frame on. */
    public void setFilterChain(BaseFaceFilter chain) {
        // Each call wraps the chain in a new FilterRenderer.
        setFrameRender(new FilterRenderer(chain));
    }

    public CameraController getController() {
        return controller;
    }

    public CameraV1 getCamera() {
        return CameraV1.getInstance();
    }

    public GlRenderer getGlRenderer() {
        return displayRender;
    }

    public FaceDetector getFaceDetector() {
        // The detector belongs to the provider; the core keeps none of its own.
        return provider.getDetector();
    }

    /** The size frames are shown and recorded at (the GL surface), or null before it exists. */
    public Point getOutputSize() {
        return displayRender.getSurfaceSize();
    }

    public void setFrameRender(FrameRender render) {
        displayRender.setFrameRender(render);
    }

    public void setCaptureOptions(CaptureOptions options) {
        captureOptions = options == null ? new CaptureOptions() : options;
    }

    public CaptureOptions getCaptureOptions() {
        return captureOptions;
    }

    public void addRendererListener(GLRendererListener listener) {
        // Null and already added listeners are ignored, so no listener is called twice per frame.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeRendererListener(GLRendererListener listener) {
        listeners.remove(listener);
    }

    /** Starts recording: drawer is called after each drawn frame until stopRecord. */
    public void setRecorderDrawer(final GLRendererListener drawer) {
        // The swap runs as a GL task, between frames. The previous drawer is stopped only if it
        // differs from the new one; passing null stops it without telling the listeners, and
        // passing the current drawer again repeats the start calls.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                GLRendererListener previous = recorderDrawer;
                if (previous != null && previous != drawer) {
                    previous.onRecordStop();
                }
                recorderDrawer = drawer;
                if (drawer != null) {
                    drawer.onRecordStart();
                    for (GLRendererListener listener : listeners) {
                        listener.onRecordStart();
                    }
                }
            }
        });
    }

    public void stopRecord() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Read and cleared in one GL task; listeners hear the stop only when a drawer was
                // set, so a second stopRecord does nothing.
                GLRendererListener drawer = recorderDrawer;
                recorderDrawer = null;
                if (drawer != null) {
                    drawer.onRecordStop();
                    for (GLRendererListener listener : listeners) {
                        listener.onRecordStop();
                    }
                }
            }
        });
    }

    /**
     * Takes a picture with the camera device: the JPEG is decoded, turned by the picture rotation
     * and mirrored when the preview is mirrored, then handed to callback (on the camera thread).
     */
    public void takePicture(final PictureCapture.BitmapCallback callback) {
        // The provider is paused while the device takes the picture and resumed in both callbacks
        // before the caller's callback runs.
        provider.pause();
        getCamera().takePicture(new CameraDevice.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, int rotation, CameraDevice camera) {
                // Null or empty data gives a null bitmap, which ends in onFailed.
                Bitmap bitmap = data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                provider.resume();
                if (bitmap == null) {
                    callback.onFailed();
                    return;
                }
                com.lm.fucamera.controller.CaptureResult info = getCamera().getCaptureResult();
                boolean mirror = info != null && info.mirrored;
                // postScale after postRotate mirrors the image already turned. At rotation 90
                // without mirroring, a 4000x3000 JPEG comes out 3000x4000.
                if (rotation % 360 != 0 || mirror) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    if (mirror) {
                        matrix.postScale(-1, 1);
                    }
                    Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // The source is recycled only when a new bitmap came back, so the bitmap
                    // handed on is never the recycled one.
                    if (turned != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = turned;
                }
                callback.onBitmap(bitmap);
            }

            @Override
            public void onPictureError(Exception e) {
                provider.resume();
                Logger.e(TAG, "takePicture error", e);
                callback.onFailed();
            }
        });
    }

    /** A bitmap of the current preview frame from the provider. */
    public void requestBitmap(PictureCapture.BitmapCallback callback) {
        provider.requestBitmap(callback);
    }

    // GLSurfaceView.Renderer

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The renderer is initialised before surfaceReady is set and before the listeners run, so
        // they see it ready.
        displayRender.init();
        surfaceReady = true;
        for (GLRendererListener listener : listeners) {
            listener.onSurfaceCreated(gl, config);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport covers the whole surface, and the renderer and provider get the new size
        // before the listeners do.
        GLES20.glViewport(0, 0, width, height);
        displayRender.setSurfaceSize(width, height);
        provider.setSize(width, height);
        for (GLRendererListener listener : listeners) {
            listener.onSurfaceChanged(gl, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Target 0 is the screen; the listeners draw after it, and the recording drawer draws
        // last.
        displayRender.onDrawFrame(0);
        for (GLRendererListener listener : listeners) {
            listener.onDrawFrame(gl);
        }
        GLRendererListener drawer = recorderDrawer;
        if (drawer != null) {
            drawer.onDrawFrame(gl);
        }
    }

    /** The view left its window: GL objects go with the surface. */
    void onDetach() {
        // Listeners drop their GL objects, and isSurfaceReady reports false until the next
        // onSurfaceCreated.
        for (GLRendererListener listener : listeners) {
            listener.onDestroy();
        }
        surfaceReady = false;
    }

    // Renderer

    @Override
    public ImageProvider getImageProvider() {
        return provider;
    }

    @Override
    public void start() {
        // start runs on the GL thread, while stop below runs at once on the caller's thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                provider.start();
            }
        });
    }

    @Override
    public void stop() {
        provider.stop();
    }

    @Override
    public void pause() {
        provider.pause();
        displayRender.pause();
    }

    @Override
    public void resume() {
        provider.resume();
        displayRender.resume();
    }

    @Override
    public void requestCapture(CaptureAction action) {
        // The action is given both the provider's frames and the rendered frame capture.
        provider.setFrameListener(action);
        displayRender.captureFrame(action);
    }

    @Override
    public void startPreview() {
        start();
    }

    @Override
    public void release() {
        // The provider is released at once, the renderer on the GL thread where its GL objects
        // live, and the camera last.
        provider.release();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                displayRender.release();
            }
        });
        getCamera().release();
    }

    /** Keeps the last drawn image on screen while the camera goes away. */
    @Override
    public void prepareRender() {
        displayRender.setVisibility(2);
    }

    /** Shows the live preview again. */
    @Override
    public void finishRender() {
        displayRender.setVisibility(1);
    }

    // BaseImageProvider.PreviewHost

    @Override
    public void resetSurface() {
        displayRender.clearLastPixels();
    }

    @Override
    public void resetRenderState() {
        displayRender.stopRenderingBitmap();
    }

    @Override
    public void setVisibility(int flags) {
        displayRender.setVisibility(flags);
    }

    @Override
    public void requestRender() {
        displayRender.requestRender();
    }

    /** Runs on the GL thread, or at once when there is no GL view. */
    @Override
    public void queueEvent(Runnable runnable) {
        // Without a GL view the runnable runs synchronously on the caller's thread, so every
        // queued task in this class then runs immediately.
        if (glView != null) {
            glView.queueEvent(runnable);
        } else {
            runnable.run();
        }
    }

    public boolean isSurfaceReady() {
        return surfaceReady;
    }
}
