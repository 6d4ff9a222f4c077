package com.lm.fucamera.display;

import android.opengl.GLES20;

import com.lm.fucamera.filter.CaptureRender;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * After a capture, keeps drawing the captured image (through its CaptureRender) to the screen and
 * into every output target, one pass per drawn frame, until destroyed.
 */
public class OutputSink {

    /** The image to show: a texture, the framebuffer it goes to, and the quad to draw it with. */
    public static class RenderTarget {
        /**
         * Framebuffer the captured image is drawn to on every pass; CaptureRender binds 0 (the
         * screen) when this is negative.
         */
        public final int fbo;
        public final int textureId;
        public final FloatBuffer vertexBuffer;
        public final FloatBuffer texCoordBuffer;

        public RenderTarget(int fbo, int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
            this.fbo = fbo;
            this.textureId = textureId;
            this.vertexBuffer = vertexBuffer;
            this.texCoordBuffer = texCoordBuffer;
        }
    }

    /** A framebuffer the captured image is also drawn into, told after each pass. */
    public interface OutputTarget {
        int getFramebuffer();

        int getWidth();

        int getHeight();

        void onOutput(int textureId);
    }

    private final CaptureRender render;
    private final RenderTarget target;
    private final GlView glView;
    private final List<OutputTarget> outputs;
    private volatile boolean running;

    /**
     * Copies outputs, so later changes to the caller's list are not seen; a null list means no
     * extra targets.
     */
    public OutputSink(CaptureRender render, RenderTarget target, GlView glView, List<OutputTarget> outputs) {
        this.render = render;
        this.target = target;
        this.glView = glView;
        this.outputs = outputs == null ? new ArrayList<OutputTarget>() : new ArrayList<>(outputs);
    }

    /**
     * Runs the first pass; without a GlView, passes run only when something else calls process.
     */
    public void start() {
        running = true;
        if (glView != null) {
            glView.requestRender();
        }
    }

    /** One pass on the GL thread: redraws the capture to the screen and into each target. */
    public void process() {
        if (!running) {
            return;
        }
        // Each output sets its own viewport, so the current one (the screen's) is saved here and
        // restored once all outputs are drawn.
        int[] screenViewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, screenViewport, 0);
        render.draw(target.fbo, target.textureId, target.vertexBuffer, target.texCoordBuffer);
        for (OutputTarget output : outputs) {
            GLES20.glViewport(0, 0, output.getWidth(), output.getHeight());
            render.draw(output.getFramebuffer(), target.textureId, target.vertexBuffer, target.texCoordBuffer);
            // Gets the captured texture id, not its own framebuffer's texture.
            output.onOutput(target.textureId);
        }
        GLES20.glViewport(screenViewport[0], screenViewport[1], screenViewport[2], screenViewport[3]);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * running is volatile, so a pass already on the GL thread sees the stop; later passes return
     * at once.
     */
    public void destroy() {
        running = false;
        outputs.clear();
    }
}
