package com.lemon.faceu.openglfilter.gpuimage.config;

import java.nio.FloatBuffer;

/**
 * A filter whose drawing may be done outside this code (a native engine): it is told the
 * framebuffer to draw into as {@link #renderTarget}. By default it draws the pass-through shader.
 */
public class ShaderFilter extends BaseFaceFilter {
    /** Framebuffer of the current pass; 0 is the default framebuffer. */
    protected int renderTarget;

    public ShaderFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Set before super.draw so work done during the pass sees this pass's target. A null
        // output means 0.
        renderTarget = outputFrameBuffer == null ? 0 : outputFrameBuffer.first;
        super.draw(textureId, cubeBuffer, textureBuffer);
    }
}
