package com.lm.fucamera.display;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lm.camerabase.config.RenderConfig;

/**
 * The camera preview view: a GL surface drawn on demand by its FuCameraCore, which holds the
 * camera controller. Uses the YUV image provider unless built with textureProvider true.
 */
public class CameraDisplayView extends DetachNotifyGLSurfaceView implements GlView {
    private FuCameraCore fuCameraCore;

    public CameraDisplayView(Context context) {
        this(context, null, false);
    }

    public CameraDisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }

    public CameraDisplayView(Context context, AttributeSet attrs, boolean textureProvider) {
        super(context, attrs);
        // Must precede setRenderer, because GLSurfaceView rejects a client version set after the
        // renderer.
        setEGLContextClientVersion(2);
        fuCameraCore = new FuCameraCore(this, textureProvider, new RenderConfig());
        setRenderer(fuCameraCore);
        // Must follow setRenderer, which creates the GL thread. With this mode, frames draw only
        // on requestRender.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setOnDetachingFromWindowListener(new OnDetachingFromWindowListener() {
            @Override
            public void onDetach(View view) {
                if (fuCameraCore != null) {
                    fuCameraCore.onDetach();
                }
            }
        });
    }

    public FuCameraCore getFuCameraCore() {
        return fuCameraCore;
    }

    /**
     * The runnable runs later on the GL thread through queueEvent, not on the caller's thread.
     */
    public void runOnGLThread(Runnable runnable) {
        queueEvent(runnable);
    }
}
