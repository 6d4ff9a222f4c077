/*
 * Runs a list of child filters as a single filter. Frame processing, size, rotation, mode, pause
 * and resume are passed to each child returned by getFilters. drawToFramebuffer chains the
 * enabled, initialized children so that each reads the texture the previous one wrote. Two
 * intermediate framebuffers are created lazily at the output size, and are released when the size
 * changes or the filter is destroyed. Subclasses decide which children getFilters returns and how
 * addFilter stores them.
 */
package com.lemon.faceu.openglfilter.gpuimage.config;

import android.opengl.GLES20;
import android.util.Pair;

import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.detect.FaceInfo;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A chain of filters drawn in order through two ping-pong framebuffers; the last pass draws into
 * the target framebuffer. Face frames, sizes, rotation and mode are handed to every child.
 */
public abstract class CompositeFilter extends BaseFaceFilter {

    public interface Listener {
        void onFilterInitialized(int faceCount, String name, int index, Integer distortionNum, String tag,
                                 FilterParams params);
    }

    /** True when a child draws with alpha, so the chain must keep it. */
    public boolean mAlpha;
    protected Listener filterListener;
    protected boolean offlineMode;

    private Pair<Integer, Integer>[] pingPong;
    private final List<BaseFaceFilter> activeFilters = new ArrayList<>();

    public abstract List<BaseFaceFilter> getFilters();

    public abstract void addFilter(BaseFaceFilter filter);

    public void setListener(Listener listener) {
        this.filterListener = listener;
    }

    public void setOfflineMode(boolean offline) {
        this.offlineMode = offline;
    }

    public boolean isCompatible() {
        return true;
    }

    public boolean supportsSegmentation() {
        return false;
    }

    @Override
    public FaceInfo[] processFrame(FaceFrame frame, int width, int height) {
        for (BaseFaceFilter filter : getFilters()) {
            filter.processFrame(frame, width, height);
        }
        // Children process the frame first; the faces returned are this filter's own result.
        return super.processFrame(frame, width, height);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (BaseFaceFilter filter : getFilters()) {
            filter.onOutputSizeChanged(width, height);
        }
        // Releasing the intermediate buffers here makes the next chained draw recreate them from
        // outputWidth and outputHeight at the new size.
        releasePingPong();
    }

    @Override
    public void onRotationChanged(int rotation) {
        super.onRotationChanged(rotation);
        for (BaseFaceFilter filter : getFilters()) {
            filter.onRotationChanged(rotation);
        }
    }

    @Override
    public void onModeChanged(String mode) {
        super.onModeChanged(mode);
        for (BaseFaceFilter filter : getFilters()) {
            filter.onModeChanged(mode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (BaseFaceFilter filter : getFilters()) {
            filter.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (BaseFaceFilter filter : getFilters()) {
            filter.resume();
        }
    }

    @Override
    public void onDestroy() {
        // The intermediate framebuffers are deleted before the base teardown runs.
        releasePingPong();
        super.onDestroy();
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Draws into the framebuffer of the output pair set on this filter, or into framebuffer 0
        // when none has been set.
        drawToFramebuffer(textureId, outputFrameBuffer == null ? 0 : outputFrameBuffer.first, cubeBuffer, textureBuffer);
    }

    /**
     * Draws every enabled child in order; the last one draws into {@code targetFbo}. With no
     * enabled child the input is copied by this filter's pass-through program.
     */
    public void drawToFramebuffer(int textureId, int targetFbo, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        onPreDraw();
        // The active list is rebuilt on every draw, so enabling or disabling a child takes effect
        // on the next frame.
        activeFilters.clear();
        for (BaseFaceFilter filter : getFilters()) {
            if (filter != null && filter.isInitialized() && filter.isEnabled()) {
                activeFilters.add(filter);
            }
        }
        if (activeFilters.isEmpty()) {
            // With nothing to chain, the input goes straight to the target through this filter's
            // own program.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFbo);
            onDrawFrame(textureId, cubeBuffer, textureBuffer);
            return;
        }
        ensurePingPong();
        int input = textureId;
        for (int i = 0; i < activeFilters.size(); i++) {
            BaseFaceFilter filter = activeFilters.get(i);
            boolean last = i == activeFilters.size() - 1;
            // Intermediate passes alternate between the two buffers by index parity: 0 →
            // pingPong[0], 1 → pingPong[1], 2 → pingPong[0]. A child therefore never writes the
            // texture it reads. With three children: A writes pingPong[0], B reads it and writes
            // pingPong[1], C reads that and writes targetFbo. The -1 texture of the last pair is
            // never read, because the loop ends there.
            Pair<Integer, Integer> target = last ? new Pair<>(targetFbo, -1) : pingPong[i % 2];
            // The child is told its output before drawing, so a filter that looks at
            // outputFrameBuffer, such as ShaderFilter, sees this pass's target.
            filter.setOutputFrameBuffer(target);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.first);
            filter.draw(input, cubeBuffer, textureBuffer);
            input = target.second;
        }
    }

    @SuppressWarnings("unchecked")
    private void ensurePingPong() {
        if (pingPong == null) {
            // Created on the first draw that has at least one active child.
            pingPong = new Pair[]{FrameBufferUtil.createFrameBuffer(outputWidth, outputHeight),
                    FrameBufferUtil.createFrameBuffer(outputWidth, outputHeight)};
        }
    }

    private void releasePingPong() {
        if (pingPong != null) {
            for (Pair<Integer, Integer> frameBuffer : pingPong) {
                FrameBufferUtil.deleteFrameBuffer(frameBuffer);
            }
            pingPong = null;
        }
    }
}
