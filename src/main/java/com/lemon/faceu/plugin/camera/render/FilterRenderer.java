/*
 * Adapts one face filter to the FrameRender interface by forwarding lifecycle, size, rotation,
 * face data and stage changes to it. Size, rotation and the latest face frame are also kept,
 * because draw sends them to PiFilter before each frame. Drawing is then wrapped in
 * FuPi.BeginUpdate and EndUpdate. A CompositeFilter draws into the target framebuffer itself,
 * while any other filter is drawn after binding that framebuffer.
 */
package com.lemon.faceu.plugin.camera.render;

import android.opengl.GLES20;

import com.lemon.faceu.fupi.FuPi;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.CompositeFilter;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilter;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.fucamera.filter.FrameRender;

import java.nio.FloatBuffer;

public class FilterRenderer implements FrameRender {

    private BaseFaceFilter filter;
    private String filterMode = "";

    private int mWidth;
    private int mHeight;
    private FaceFrame frame;
    private int rotation;

    public FilterRenderer(BaseFaceFilter filter) {
        this.filter = filter;
    }

    @Override
    public void init() {
        filter.init();
    }

    public boolean isInitialized() {
        return filter.isInitialized();
    }

    @Override
    public void setSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
        filter.onOutputSizeChanged(width, height);
    }

    @Override
    public void setDirection(int rotation) {
        filter.onRotationChanged(rotation);
        this.rotation = rotation;
    }

    @Override
    public void setFaceFrame(FaceFrame frame, int frameWidth, int frameHeight) {
        filter.processFrame(frame, frameWidth, frameHeight);
        this.frame = frame;
    }


    @Override
    public void setStage(String mode) {
        // Any stage other than exactly "CAPTURE", including null, becomes preview; the static
        // BaseFaceFilter.currentMode is updated for every filter, not only this one.
        if ("CAPTURE".equals(mode)) {
            filterMode = "capture";
            BaseFaceFilter.currentMode = "capture";

        } else {
            filterMode = "preview";
            BaseFaceFilter.currentMode = "preview";

        }

        filter.onModeChanged(filterMode);
    }

    /**
     * Overrides of this hook and endFrame should keep BeginUpdate and EndUpdate paired, since draw
     * calls each exactly once per frame.
     */
    protected void beginFrame(int fbo, int texture, FloatBuffer vbNor, FloatBuffer vbTex) {
        // frame is null until setFaceFrame runs for the first time.
        PiFilter.sendCVResult(frame, mWidth, mHeight, rotation);
        FuPi.BeginUpdate();
    }

    @Override
    public void draw(int fbo, int texture, FloatBuffer vbNor, FloatBuffer vbTex) {
        beginFrame(fbo, texture, vbNor, vbTex);
        if (filter instanceof CompositeFilter) {
            ((CompositeFilter) filter).drawToFramebuffer(texture, fbo, vbNor, vbTex);
        } else {
            // An fbo of -1 means no target, so whatever framebuffer is already bound receives the
            // output.
            if (-1 != fbo) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
            }

            filter.onDrawFrame(texture, vbNor, vbTex);

            // Rebinding 0 restores the default framebuffer for any GL drawing that follows.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        endFrame(fbo, texture, vbNor, vbTex);
    }

    protected void endFrame(int fbo, int texture, FloatBuffer vbNor, FloatBuffer vbTex) {
        FuPi.EndUpdate();
    }

    public void prepareFilter() {
        filter.prepare();
    }

    /** The chain stays with this renderer when the view detaches; destroy releases it. */
    @Override
    public void detach() {
    }

    @Override
    public void destroy() {
        filter.destroy();
    }

    @Override
    public void pause() {
        filter.pause();
    }

    @Override
    public void resume() {
        filter.resume();
    }
}
