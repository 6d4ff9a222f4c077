package com.lemon.faceu.openglfilter.gpuimage.config;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Pair;

import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.detect.FaceInfo;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;

/**
 * Base of every GL filter: one shader program drawing a full-screen strip from an input texture.
 * Constructors touch no GL; {@link #init()} compiles the program on the GL thread.
 */
public class BaseFaceFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    /** A transparent 1x1 image, uploaded where a filter has no image of its own. */
    protected static final Bitmap placeholderImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /** "preview" or "capture"; set by the camera renderer for every filter at once. */
    public static volatile String currentMode = "preview";

    protected String vertexShader;
    protected String fragmentShader;
    protected String filterName;

    protected int programId;
    /**
     * The attribute locations are -1 until onInit looks them up.
     */
    protected int positionAttribute = -1;
    protected int textureCoordinateAttribute = -1;
    protected int textureUniform = -1;
    protected boolean isInitialized;

    protected int outputWidth;
    protected int outputHeight;
    /** (framebuffer, texture) this filter's pass draws into; null draws into the bound one. */
    protected Pair<Integer, Integer> outputFrameBuffer;

    /** Last face result handed to {@link #processFrame}. */
    protected FaceFrame faceResult = new FaceFrame();
    protected int orientation;
    protected int level;
    protected boolean previewMode = true;
    private boolean enabled = true;

    /**
     * Tasks are queued from any thread and run on the GL thread at the start of the next draw.
     */
    private final LinkedList<Runnable> pendingOnDrawTasks = new LinkedList<>();

    public BaseFaceFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public BaseFaceFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    // ---- life cycle ----

    /**
     * Compiles the program before onInit, so subclasses may read uniform locations before or after
     * calling super.onInit(); then calls onInitialized.
     */
    public final void init() {
        // The program must exist before onInit looks up locations. isInitialized is set before
        // onInitialized, so that hook sees the filter as ready.
        loadProgram();
        onInit();
        isInitialized = true;
        onInitialized();
    }

    public void loadProgram() {
        programId = FrameBufferUtil.createProgram(vertexShader, fragmentShader);
    }

    public void onInit() {
        positionAttribute = GLES20.glGetAttribLocation(programId, "position");
        textureCoordinateAttribute = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        textureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
    }

    public void onInitialized() {
    }

    public final void destroy() {
        isInitialized = false;
        // A programId of 0 means no program was made, so there is nothing to delete.
        if (programId > 0) {
            GLES20.glDeleteProgram(programId);
        }
        programId = 0;
        onDestroy();
    }

    public void onDestroy() {
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public void prepare() {
        onPrepare();
    }

    public void onPrepare() {
    }

    public void pause() {
        onPause();
    }

    public void resume() {
        onResume();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    // ---- state handed down by the renderer ----

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void onInputSizeChanged(int width, int height) {
    }

    public void onRotationChanged(int rotation) {
        orientation = rotation;
    }

    public void onModeChanged(String mode) {
    }

    /**
     * Keeps the frame's face result for the next draw and returns its faces.
     */
    public FaceInfo[] processFrame(FaceFrame frame, int width, int height) {
        // A null frame keeps the previous result, so the last frame's faces are returned again.
        if (frame != null) {
            faceResult = frame;
        }
        return faceResult.faceInfos;
    }

    public void setOutputFrameBuffer(Pair<Integer, Integer> frameBuffer) {
        outputFrameBuffer = frameBuffer;
    }

    // ---- enable state; isEnabled decides whether the pass runs ----

    public void onEnable() {
        enabled = true;
    }

    public void onDisable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /** Number of faces the effect is made for; 0 when it does not depend on faces. */
    public int getFaceCount() {
        return 0;
    }

    public String getTag() {
        return "";
    }

    public String getKey() {
        // Without a filterName, filters of the same class share a key.
        return filterName != null ? filterName : getClass().getSimpleName();
    }

    // ---- drawing ----

    /** Called once per frame before the chain draws. */
    public void onPreDraw() {
    }

    /**
     * Draws this pass into {@link #outputFrameBuffer} (unless the filter binds its framebuffers
     * itself).
     */
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!usesOwnFramebuffer() && outputFrameBuffer != null) {
            // A null outputFrameBuffer leaves whatever framebuffer is currently bound.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFrameBuffer.first);
        }
        onDrawFrame(textureId, cubeBuffer, textureBuffer);
    }

    protected boolean usesOwnFramebuffer() {
        return false;
    }

    public void onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(programId);
        // Queued tasks run with this program bound, so uniforms they set land here. They run even
        // before init has finished.
        runPendingOnDrawTasks();
        // When not initialized, the tasks have run but nothing is drawn.
        if (!isInitialized) {
            return;
        }
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(positionAttribute);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinateAttribute);
        // For NO_TEXTURE, no texture is bound and no sampler uniform is set.
        if (textureId != FrameBufferUtil.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            FrameBufferUtil.bindTexture(getTextureTarget(), textureId);
            GLES20.glUniform1i(textureUniform, 0);
        }
        onDrawArraysPre(textureId);
        // Reads 4 vertices of 2 floats each, so cubeBuffer and textureBuffer must each hold at
        // least 8 floats.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(textureCoordinateAttribute);
        afterDraw(textureId);
        // Unbinds the texture so that the next pass does not sample it by accident.
        FrameBufferUtil.bindTexture(getTextureTarget(), 0);
    }

    /** Sets this pass's uniforms; runs with the program bound, just before the draw call. */
    protected void onDrawArraysPre(int textureId) {
    }

    protected void afterDraw(int textureId) {
    }

    public int getTextureTarget() {
        return GLES20.GL_TEXTURE_2D;
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (pendingOnDrawTasks) {
            pendingOnDrawTasks.addLast(runnable);
        }
    }

    protected void runPendingOnDrawTasks() {
        // The lock is held only while taking each task, so other threads can keep queueing while a
        // task runs. Tasks queued during the loop also run in this call.
        while (true) {
            Runnable task;
            synchronized (pendingOnDrawTasks) {
                if (pendingOnDrawTasks.isEmpty()) {
                    return;
                }
                task = pendingOnDrawTasks.removeFirst();
            }
            task.run();
        }
    }

    // ---- uniform setters (called while the program is bound) ----

    protected void setInteger(int location, int value) {
        GLES20.glUniform1i(location, value);
    }

    protected void setFloat(int location, float value) {
        GLES20.glUniform1f(location, value);
    }

    protected void setFloatVec2(int location, float[] value) {
        GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(value));
    }

    protected void setFloatArray(int location, FloatBuffer values) {
        // The count is remaining(), so the buffer's position and limit choose the values.
        GLES20.glUniform1fv(location, values.remaining(), values);
    }

    protected void setIntArray(int location, int[] values) {
        GLES20.glUniform1iv(location, values.length, values, 0);
    }

    protected void setIntBuffer(int location, IntBuffer values) {
        GLES20.glUniform1iv(location, values.remaining(), values);
    }

    protected void setFloatVec2Array(int location, FloatBuffer values) {
        // Two floats per vec2. For example, 10 remaining floats set 5 vec2 values.
        GLES20.glUniform2fv(location, values.remaining() / 2, values);
    }

    protected void setPoint(int location, PointF point) {
        GLES20.glUniform2fv(location, 1, new float[]{point.x, point.y}, 0);
    }

    /**
     * Sets a face point, scaled into 0..1 of the output size.
     */
    protected void setFacePoint(int location, int faceIndex, int pointIndex) {
        PointF[] points = faceResult.getFacePoints(faceIndex);
        // Skips a missing face, a point index out of range, and an output size not yet set (the
        // size would be a divisor of 0).
        if (points == null || pointIndex >= points.length || outputWidth == 0 || outputHeight == 0) {
            return;
        }
        // For example, the point (360, 640) on a 720x1280 output becomes (0.5, 0.5).
        setPoint(location, new PointF(points[pointIndex].x / outputWidth, points[pointIndex].y / outputHeight));
    }
}
