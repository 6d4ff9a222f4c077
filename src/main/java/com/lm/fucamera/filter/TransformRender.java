/*
 * Draws one texture as a textured quad, passing each texture coordinate through a 4x4 matrix in
 * the vertex shader before sampling, so the same quad can show the image flipped or rotated. draw
 * binds the target framebuffer, calls drawTexture, then binds the screen again. Subclasses such as
 * CaptureRender call drawTexture themselves to layer several textures into one bound framebuffer.
 * The GL program is built lazily on first use, so creation, drawing and deletion all belong on the
 * thread that owns the GL context.
 */
package com.lm.fucamera.filter;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.utils.GlUtils;

import java.nio.FloatBuffer;

/**
 * Draws a GL_TEXTURE_2D through a 4x4 texture-coordinate matrix (identity by default).
 */
public class TransformRender implements FrameRender {
    /**
     * The coordinate arrives as a vec4 built from 2 floats, so z and w are filled with 0 and 1 and
     * the matrix's translation column takes effect.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 texMatrix;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (texMatrix * inputTextureCoordinate).xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    /**
     * Uploaded unchanged on every draw; no method of this class writes it after construction.
     */
    protected final float[] texMatrix = new float[16];
    /**
     * 0 means no program yet; init and drawTexture both test it.
     */
    protected int program = 0;
    protected int positionLoc;
    protected int texCoordLoc;
    protected int texMatrixLoc;
    protected int textureLoc;
    protected int width;
    protected int height;
    protected boolean paused;

    public TransformRender() {
        Matrix.setIdentityM(texMatrix, 0);
    }

    public TransformRender(float[] matrix) {
        // Copies the first 16 values, so the caller may reuse its array; an array shorter than 16
        // throws.
        System.arraycopy(matrix, 0, texMatrix, 0, 16);
    }

    @Override
    public void init() {
        // Repeated calls keep the existing program and attribute locations.
        if (program != 0) {
            return;
        }
        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLoc = GLES20.glGetAttribLocation(program, "position");
        texCoordLoc = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "texMatrix");
        textureLoc = GLES20.glGetUniformLocation(program, "inputImageTexture");
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(int fbo, int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        // Any negative fbo means the screen (framebuffer 0), and the screen is bound again
        // afterwards so the next caller starts from the default target.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo < 0 ? 0 : fbo);
        drawTexture(textureId, vertexBuffer, texCoordBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Draws textureId into the currently bound framebuffer. */
    protected void drawTexture(int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        // The lazy build lets draw work without an earlier init, and again after destroy has reset
        // program to 0.
        if (program == 0) {
            init();
        }
        GLES20.glUseProgram(program);
        // glVertexAttribPointer reads from the buffer's current position, so both buffers are
        // rewound. Each vertex is 2 floats, and the strip uses the first 4 vertices.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLoc, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        // Leaves unit 0 with no 2D texture bound once the draw is done.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void setDirection(int direction) {
    }

    @Override
    public void setStage(String stage) {
    }

    @Override
    public void setFaceFrame(FaceFrame faceFrame, int width, int height) {
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public void detach() {
    }

    @Override
    public void destroy() {
        // Resetting program to 0 lets a later draw rebuild it.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
