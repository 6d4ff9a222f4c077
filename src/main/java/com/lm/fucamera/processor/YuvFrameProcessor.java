/*
 * Turns one locked NV21 camera frame into an RGBA texture on each process call. process locks the
 * frame and picks the output size. upload then copies the Y plane and the interleaved VU plane
 * into two textures. A quad is drawn into an owned framebuffer, using texture coordinates from
 * BaseImageProvider built from the frame's rotation and mirror, and that framebuffer's texture id
 * is returned. Textures, framebuffer and program persist between calls and are rebuilt only when
 * sizes change, so every call belongs on one GL thread, with init before the first process.
 */
package com.lm.fucamera.processor;

import android.opengl.GLES20;

import com.lm.camerabase.common.CameraOrientation;
import com.lm.camerabase.frame.FrameBuffer;
import com.lm.camerabase.frame.ImageFrame;
import com.lm.camerabase.utils.GlCoordinates;
import com.lm.camerabase.utils.GlUtils;
import com.lm.fucamera.display.BaseImageProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Uploads an NV21 frame as a luminance and a luminance-alpha (VU) texture and converts it to an
 * upright RGBA texture by shader, at the render size (or the rotated frame size when none).
 */
public class YuvFrameProcessor implements FrameProcessor {
    private static final String VERTEX_SHADER =
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate;\n" +
            "}\n";
    /**
     * Each texel of the luminance-alpha texture holds one byte pair. GL puts the first byte (V) in
     * r, g and b and the second (U) in a, which is why v is read from r and u from a, each centred
     * on 0.5.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D yTexture;\n" +
            "uniform sampler2D uvTexture;\n" +
            "void main() {\n" +
            "    float y = texture2D(yTexture, textureCoordinate).r - 0.0625;\n" +
            "    vec4 vu = texture2D(uvTexture, textureCoordinate);\n" +
            "    float v = vu.r - 0.5;\n" +
            "    float u = vu.a - 0.5;\n" +
            "    float r = 1.164 * y + 1.596 * v;\n" +
            "    float g = 1.164 * y - 0.813 * v - 0.391 * u;\n" +
            "    float b = 1.164 * y + 2.018 * u;\n" +
            "    gl_FragColor = vec4(r, g, b, 1.0);\n" +
            "}\n";

    /**
     * Quad positions, filled once; only the texture coordinates change per frame.
     */
    private final FloatBuffer vertexBuffer;
    private int program;
    private int positionLoc;
    private int texCoordLoc;
    private int yLoc;
    private int uvLoc;
    /**
     * -1 means no texture yet, which makes the first upload allocate both textures.
     */
    private int yTexture = -1;
    private int uvTexture = -1;
    /**
     * Size of the last uploaded frame; a different frame size makes upload create new textures and
     * staging buffers.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Set by onSizeChanged; used as the output size when the caller passes no render size.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Size of the output framebuffer, which getWidth and getHeight report.
     */
    private int width;
    private int height;
    private com.lm.camerabase.gles.FrameBuffer output;
    private ByteBuffer yBuffer;
    private ByteBuffer uvBuffer;

    public YuvFrameProcessor() {
        vertexBuffer = ByteBuffer.allocateDirect(GlCoordinates.VERTEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(GlCoordinates.VERTEX_COORDS).position(0);
    }

    @Override
    public void init() {
        program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionLoc = GLES20.glGetAttribLocation(program, "position");
        texCoordLoc = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        yLoc = GLES20.glGetUniformLocation(program, "yTexture");
        uvLoc = GLES20.glGetUniformLocation(program, "uvTexture");
    }

    @Override
    public void onSizeChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    @Override
    public int process(FrameBuffer frameBuffer, int renderWidth, int renderHeight) {
        // With no frame or no data, returns -1 without locking anything.
        if (frameBuffer == null || !frameBuffer.hasData()) {
            return -1;
        }
        ImageFrame.FrameData data = frameBuffer.lockFrameData();
        try {
            // The frame is locked from here on; the finally block unlocks it on every return and
            // on exceptions.
            if (data == null || data.data == null) {
                return -1;
            }
            // Example: a 640x480 frame at rotation 90, with no render or surface size, gives a
            // 480x640 output, which is the upright size.
            boolean swap = data.rotation == 90 || data.rotation == 270;
            int outW = renderWidth > 0 ? renderWidth : (surfaceWidth > 0 ? surfaceWidth : (swap ? data.height : data.width));
            int outH = renderHeight > 0 ? renderHeight : (surfaceHeight > 0 ? surfaceHeight : (swap ? data.width : data.height));
            // Done before the output framebuffer is bound; upload unbinds its textures when
            // finished.
            upload(data);
            // The output framebuffer is reallocated only when the size changes, and the old one is
            // destroyed first so its GL objects are freed.
            if (output == null || width != outW || height != outH) {
                if (output != null) {
                    output.destroy();
                }
                width = outW;
                height = outH;
                output = new com.lm.camerabase.gles.FrameBuffer(width, height).allocate();
            }
            // Rebuilt on every call from this frame's rotation and mirror, so a change in either
            // takes effect at once.
            float[] coords = BaseImageProvider.createTexCoords(CameraOrientation.fromValue(data.rotation), data.mirror, true);
            FloatBuffer texCoords = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            texCoords.put(coords).position(0);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, output.getFboId());
            // The viewport is set to the output size and not restored, so later draws elsewhere
            // must set their own.
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(program);
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(positionLoc);
            GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoords);
            GLES20.glEnableVertexAttribArray(texCoordLoc);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTexture);
            GLES20.glUniform1i(yLoc, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvTexture);
            GLES20.glUniform1i(uvLoc, 1);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionLoc);
            GLES20.glDisableVertexAttribArray(texCoordLoc);
            // Unit 0 is made active again so later texture binds by other code land on unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return output.getTextureId();
        } finally {
            frameBuffer.unlockFrameData();
        }
    }

    private void upload(ImageFrame.FrameData data) {
        // Example: 640x480 gives ySize 307200 Y bytes and 153600 VU bytes, which the 320x240
        // luminance-alpha texture takes at 2 bytes per texel.
        int ySize = data.width * data.height;
        // deleteTexture is also reached with -1 on the first frame, before any texture exists.
        if (yTexture == -1 || frameWidth != data.width || frameHeight != data.height) {
            GlUtils.deleteTexture(yTexture);
            GlUtils.deleteTexture(uvTexture);
            frameWidth = data.width;
            frameHeight = data.height;
            yTexture = GlUtils.createTexture2D(frameWidth, frameHeight, GLES20.GL_LUMINANCE);
            uvTexture = GlUtils.createTexture2D(frameWidth / 2, frameHeight / 2, GLES20.GL_LUMINANCE_ALPHA);
            yBuffer = ByteBuffer.allocateDirect(ySize);
            uvBuffer = ByteBuffer.allocateDirect(ySize / 2);
        }
        // duplicate gives the copy its own position and limit, so the frame buffer's position is
        // left alone; the Y copy is the first ySize bytes.
        ByteBuffer src = data.data.duplicate();
        src.rewind();
        src.limit(ySize);
        yBuffer.clear();
        yBuffer.put(src);
        yBuffer.rewind();
        src = data.data.duplicate();
        src.position(ySize);
        // The VU bytes start right after the Y plane, and the copy stops at capacity when the
        // buffer holds less than a full frame.
        src.limit(Math.min(src.capacity(), ySize + ySize / 2));
        uvBuffer.clear();
        uvBuffer.put(src);
        uvBuffer.rewind();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, frameWidth, frameHeight, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, frameWidth / 2, frameHeight / 2, 0,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, uvBuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void destroy() {
        // Textures return to -1 so a later upload recreates them. process never rebuilds the
        // program, so init must run again before this object is reused.
        if (output != null) {
            output.destroy();
            output = null;
        }
        GlUtils.deleteTexture(yTexture);
        GlUtils.deleteTexture(uvTexture);
        yTexture = -1;
        uvTexture = -1;
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
