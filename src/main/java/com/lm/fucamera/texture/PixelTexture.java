package com.lm.fucamera.texture;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.lm.camerabase.common.CameraOrientation;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.frame.ImageFrame;
import com.lm.camerabase.gles.FrameBuffer;
import com.lm.camerabase.utils.GlCoordinates;
import com.lm.camerabase.utils.GlUtils;
import com.lm.camerabase.utils.JniYuvEntry;
import com.lm.fucamera.controller.CaptureResult;
import com.lm.fucamera.display.BaseImageProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One pooled camera frame: the camera's OES texture drawn upright (display rotation and mirror
 * from the camera info) into its own RGBA texture, plus the RGBA pixels of that draw for face
 * detection and the face result found on them.
 *
 * A frame is free to render into while available is set. available and consumed are the same
 * flag: a queued frame is taken (available false) and freed again when the display has consumed
 * it (consumed true).
 */
public class PixelTexture implements ImageFrame {
    /**
     * texMatrix is the SurfaceTexture transform, applied before sampling the OES texture.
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
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    /** Set when the display has consumed this frame; it may then be rendered into again. */
    public final AtomicBoolean consumed = new AtomicBoolean(true);
    /**
     * The same object as consumed, so setting either changes both.
     */
    public final AtomicBoolean available = consumed;
    /** Set while the detector reads this frame's pixels. */
    public final AtomicBoolean detecting = new AtomicBoolean(false);
    public volatile boolean inUse;
    public volatile boolean needsRefresh;

    private final FaceFrame faceResult = FaceFrame.create();
    private final FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private CaptureResult cameraInfo;
    private FrameBuffer frameBuffer;
    private ByteBuffer pixels;
    private int width;
    private int height;
    private int program;
    private int positionLoc;
    private int texCoordLoc;
    private int texMatrixLoc;
    private int textureLoc;
    /**
     * -1 matches no rotation, so the first render always builds the coordinates.
     */
    private int coordsRotation = -1;
    private boolean coordsMirror;

    public PixelTexture() {
        vertexBuffer = ByteBuffer.allocateDirect(GlCoordinates.VERTEX_COORDS.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(GlCoordinates.VERTEX_COORDS).position(0);
    }

    /** Sets the size frames are drawn at; takes effect on the next render. */
    public void setOutputSize(int width, int height) {
        // Only a real change frees the buffers; renderTexture rebuilds them at the new size.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            releaseBuffer();
        }
    }

    /** Resizes on the GL thread that owns this frame. */
    public void resize(int width, int height) {
        setOutputSize(width, height);
    }

    public void updateCameraInfo(CaptureResult info) {
        if (info != null) {
            cameraInfo = info;
        }
    }

    /**
     * Draws the OES texture (with the SurfaceTexture's transform matrix) into this frame and reads
     * its pixels. Returns false when there is no size or camera info yet.
     */
    public boolean renderTexture(CaptureResult info, int oesTexture, float[] texMatrix) {
        updateCameraInfo(info);
        // An oesTexture of -1 means there is no camera texture yet.
        if (cameraInfo == null || width <= 0 || height <= 0 || oesTexture == -1) {
            return false;
        }
        if (program == 0) {
            program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            positionLoc = GLES20.glGetAttribLocation(program, "position");
            texCoordLoc = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
            texMatrixLoc = GLES20.glGetUniformLocation(program, "texMatrix");
            textureLoc = GLES20.glGetUniformLocation(program, "inputImageTexture");
        }
        // The framebuffer and pixels are allocated together and freed together in releaseBuffer.
        if (frameBuffer == null) {
            frameBuffer = new FrameBuffer(width, height).allocate();
            // Four bytes per RGBA pixel; e.g. 720x1280 needs 3686400 bytes.
            pixels = ByteBuffer.allocate(width * height * 4);
        }
        // Coordinates are rebuilt only when rotation or mirror change.
        if (texCoordBuffer == null || coordsRotation != cameraInfo.rotation || coordsMirror != cameraInfo.mirrored) {
            coordsRotation = cameraInfo.rotation;
            coordsMirror = cameraInfo.mirrored;
            float[] coords = BaseImageProvider.createTexCoords(CameraOrientation.fromValue(coordsRotation), coordsMirror, false);
            texCoordBuffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            texCoordBuffer.put(coords).position(0);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.getFboId());
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(program);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTexture);
        GLES20.glUniform1i(textureLoc, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // Pixels are not overwritten while the detector reads them; they then keep an earlier
        // frame's image.
        if (!detecting.get()) {
            pixels.rewind();
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            JniYuvEntry.invertRgba(pixels.array(), width, -height);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Both flags are set only by a successful render and cleared by clearStatus.
        inUse = true;
        needsRefresh = true;
        return true;
    }

    public int getTextureId() {
        return frameBuffer == null ? -1 : frameBuffer.getTextureId();
    }

    /** A bitmap of the frame's last pixels, or null before the first render. */
    public Bitmap readBitmap() {
        if (pixels == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Duplicate shares the bytes but not the position, so pixels stays untouched while
        // copyPixelsFromBuffer reads from the start.
        ByteBuffer copy = pixels.duplicate();
        copy.rewind();
        bitmap.copyPixelsFromBuffer(copy);
        return bitmap;
    }

    /** Drops the frame's pixels and face result (keeps the GL objects). */
    public void clear() {
        if (pixels != null) {
            pixels.clear();
        }
        faceResult.reset();
    }

    /** Resets the frame's state flags. */
    public void clearStatus() {
        detecting.set(false);
        inUse = false;
        needsRefresh = false;
        faceResult.reset();
    }

    @Override
    public FrameData lockFrameData() {
        // Set even when null is returned, so unlockFrameData must follow every call.
        detecting.set(true);
        if (pixels == null) {
            return null;
        }
        FrameData data = new FrameData();
        data.data = pixels.duplicate();
        data.data.rewind();
        data.width = width;
        data.height = height;
        // The pixels are already drawn upright and unmirrored.
        data.rotation = 0;
        data.mirror = false;
        data.format = FORMAT_RGBA;
        return data;
    }

    @Override
    public void unlockFrameData() {
        detecting.set(false);
    }

    @Override
    public FaceFrame getFaceResult() {
        return faceResult;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    private void releaseBuffer() {
        if (frameBuffer != null) {
            frameBuffer.destroy();
            frameBuffer = null;
        }
        // The pixels go with the framebuffer, so both are rebuilt at the new size.
        pixels = null;
    }

    /** Frees the GL objects (GL thread). */
    public void destroy() {
        releaseBuffer();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        texCoordBuffer = null;
    }
}
