/*
 * Runs a face distortion effect as a chain of sub filter passes over the camera texture. The
 * constructor builds one SubDistortionFilter per configured sub filter, and they all share one
 * FaceDistortionLib and one progress buffer. For each frame, processFrame hands the face frame to
 * every sub filter. onDrawFrame then rebuilds per-face landmarks and meshes in prepareFaceMeshes
 * and renders every sub filter once per face, with each pass reading the texture the previous pass
 * produced. When no face is present it draws the input unchanged with its own copy program, while
 * setParam and setSliderProgress push strength values to all sub filters.
 */
package com.lemon.faceu.openglfilter.gpuimage.distortion;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Pair;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseGpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterParams;
import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.detect.FaceInfo;

import java.io.File;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class FaceDistortionFilter extends BaseGpuFilter implements FilterParams, DistortionControl {
    /**
     * The per-face lists are indexed by face number and grow to the largest face count seen. They
     * never shrink, so their buffers are reused across frames.
     */
    private List<FloatBuffer> faceOutputBuffers;
    private List<FaceMesh> faceMeshes;
    /**
     * True when the params carry a non-empty model name; only then does setSliderProgress take
     * effect.
     */
    private boolean hasModel;
    private FaceDistortionLib distortionLib;
    private List<FloatBuffer> landmarkBuffers;
    private DistortionFilterParams params;
    /**
     * Slider strength given to sub filters as their progress; it stays 1.0 until setSliderProgress
     * changes it.
     */
    private float progress;
    /**
     * Every sub filter holds this same buffer by reference, so values written by setParam reach
     * all of them; its 7 slots bound the index setParam accepts.
     */
    private FloatBuffer progressBuffer;
    private List<SubDistortionFilter> subFilters;

    public FaceDistortionFilter(String folder, DistortionFilterParams distortionFilterParams) {
        super(folder, "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
        this.hasModel = false;
        this.progress = 1.0f;
        this.filterName = "MicroDistortion";
        this.params = distortionFilterParams;
        this.faceOutputBuffers = new ArrayList();
        this.faceMeshes = new ArrayList();
        this.landmarkBuffers = new ArrayList();
        this.subFilters = new ArrayList();
        this.distortionLib = new FaceDistortionLib();
        // The face mesh handle is created once here, and this library instance is then shared with
        // every sub filter for its control parameter computation.
        this.distortionLib.createFaceMeshHandle();
        this.progressBuffer = FloatBuffer.allocate(7);
        this.hasModel = !TextUtils.isEmpty(this.params.modelName);
        // params.subFilterConfigs must be non-null here, since createSubFilters iterates it.
        createSubFilters();
    }

    private void createSubFilters() {
        for (SubFilterConfig subFilterConfig : this.params.subFilterConfigs) {
            // Each sub filter's folder is the params path joined with its config name; path
            // "effects" and name "eye" give the absolute form of effects/eye.
            SubDistortionFilter subDistortionFilter = new SubDistortionFilter(new File(this.params.path, subFilterConfig.name).getAbsolutePath(), subFilterConfig, this.distortionLib);
            subDistortionFilter.setProgressBuffer(this.progressBuffer);
            this.subFilters.add(subDistortionFilter);
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Forwards the new size so every sub filter's pass uses the same dimensions as this
        // filter.
        for (SubDistortionFilter subDistortionFilter : this.subFilters) {
            subDistortionFilter.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        // Sub filters are initialized after this filter's own setup, in config order.
        for (SubDistortionFilter subDistortionFilter : this.subFilters) {
            subDistortionFilter.init();
        }
    }

    @Override
    public FaceInfo[] processFrame(FaceFrame faceFrame, int width, int height) {
        // Every sub filter is given the same frame and size first; the face infos returned come
        // from this filter's own base call.
        for (SubDistortionFilter subDistortionFilter : this.subFilters) {
            subDistortionFilter.processFrame(faceFrame, width, height);
        }
        return super.processFrame(faceFrame, width, height);
    }

    @Override
    public void prepareFaceMeshes() {
        super.prepareFaceMeshes();
        // The lists only grow: a frame with 3 faces after a frame with 1 adds two entries of each
        // kind, and with fewer faces the extra entries are simply left unused.
        int faceCount = this.faceResult.faceCount;
        while (this.faceOutputBuffers.size() < faceCount) {
            this.faceOutputBuffers.add(FloatBuffer.allocate(212));
        }
        while (this.faceMeshes.size() < faceCount) {
            this.faceMeshes.add(new FaceMesh());
        }
        while (this.landmarkBuffers.size() < faceCount) {
            this.landmarkBuffers.add(FloatBuffer.allocate(212));
        }
        for (int face = 0; face < faceCount; face++) {
            PointF[] points = this.faceResult.faceInfos[face].getPoints();
            FaceMesh faceMesh = this.faceMeshes.get(face);
            FloatBuffer normalizedPoints = this.faceOutputBuffers.get(face);
            // clear() only resets position and limit; the absolute puts below overwrite every one
            // of the 212 slots.
            normalizedPoints.clear();
            FloatBuffer landmarks = this.landmarkBuffers.get(face);
            // Each face needs at least 106 points. landmarks hold pixel coordinates with y flipped
            // against the output height, while normalizedPoints hold x and y divided by the output
            // size with no flip. For 720x1280 output, point (360, 320) gives landmark (360, 960)
            // and normalized (0.5, 0.25).
            for (int point = 0; point < 106; point++) {
                landmarks.put(point * 2, points[point].x);
                landmarks.put((point * 2) + 1, this.outputHeight - points[point].y);
                normalizedPoints.put(point * 2, points[point].x / this.outputWidth);
                normalizedPoints.put((point * 2) + 1, points[point].y / this.outputHeight);
            }
            // The heap buffer's backing array is passed in, and computeFaceMesh fills this face's
            // FaceMesh, which the sub filters later draw.
            this.distortionLib.computeFaceMesh(normalizedPoints.array(), faceMesh);
        }
    }

    @Override
    public void onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Meshes are rebuilt before pending tasks and before the initialized check, so the
        // per-face buffers are current even when nothing is drawn.
        prepareFaceMeshes();
        runPendingOnDrawTasks();
        if (this.isInitialized) {
            // No face: the input is drawn once with this filter's pass-through program into
            // whatever framebuffer is currently bound.
            if (this.faceResult.faceCount <= 0) {
                GLES20.glUseProgram(this.programId);
                drawFullScreen(textureId, cubeBuffer, textureBuffer);
                return;
            }
            // The final target is the output framebuffer pair, or framebuffer 0 when none is set.
            Pair<Integer, Integer> pair = this.outputFrameBuffer == null ? new Pair<>(0, 0) : this.outputFrameBuffer;
            Pair<Integer, Integer> inputBuffer = null;
            // Passes run sub filter by sub filter and face by face, each reading the previous
            // pass's texture. With 2 sub filters and 1 face, pass 1 draws into pooled buffer A.
            // Pass 2 is final: it binds the output, reads A, then returns both A and its own
            // unused pooled buffer to the cache. With no sub filters, nothing is drawn.
            for (int filterIndex = 0; filterIndex < this.subFilters.size(); filterIndex++) {
                boolean isLastFilter = filterIndex == this.subFilters.size() - 1;
                SubDistortionFilter subDistortionFilter = this.subFilters.get(filterIndex);
                for (int face = 0; face < this.faceResult.faceCount; face++) {
                    Pair<Integer, Integer> frameBuffer = this.frameBufferCache.obtain();
                    // only the last face of the last sub filter renders into the output framebuffer
                    boolean isFinalPass = isLastFilter && face == this.faceResult.faceCount - 1;
                    if (isFinalPass) {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pair.first.intValue());
                    } else {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.first.intValue());
                    }
                    // This only sets the clear color; the clear itself happens in the sub filter's
                    // onDrawFrame.
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                    subDistortionFilter.renderWithMesh(textureId, cubeBuffer, textureBuffer, this.faceMeshes.get(face), this.landmarkBuffers.get(face), this.faceOutputBuffers.get(face));
                    // The framebuffer read by this pass goes back to the pool; the one just drawn
                    // stays out until the next pass has read it.
                    this.frameBufferCache.recycle(inputBuffer);
                    if (!isFinalPass) {
                        // The next pass samples the texture this pass just drew.
                        textureId = frameBuffer.second.intValue();
                        inputBuffer = frameBuffer;
                    } else {
                        // The final pass never draws into its pooled buffer, so that buffer goes
                        // straight back.
                        this.frameBufferCache.recycle(frameBuffer);
                    }
                }
            }
        }
    }

    private void drawFullScreen(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Vertices and texture coordinates are read as 2 floats each, starting at position 0.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(this.positionAttribute, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(this.positionAttribute);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(this.textureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(this.textureCoordinateAttribute);
        // A textureId of -1 means no texture: nothing is bound to unit 0 and the sampler uniform
        // is left unchanged.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            FrameBufferUtil.bindTexture(getTextureTarget(), textureId);
            GLES20.glUniform1i(this.textureUniform, 0);
        }
        // Lets overriding code set its uniforms just before the draw.
        onDrawArraysPre(textureId);
        // A strip over 4 vertices covering the full quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionAttribute);
        GLES20.glDisableVertexAttribArray(this.textureCoordinateAttribute);
        afterDraw(textureId);
        // Unbinds the texture from the target once the draw is done.
        FrameBufferUtil.bindTexture(getTextureTarget(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sub filters are destroyed after this filter's own resources.
        for (BaseFaceFilter baseFaceFilter : this.subFilters) {
            baseFaceFilter.destroy();
        }
    }

    @Override
    public boolean isEnabled() {
        // Reported as enabled regardless of params or progress.
        return true;
    }

    @Override
    public void setParam(int index, int percent) {
        // Stores percent/100 at slot index, so setParam(2, 50) writes 0.5 to slot 2. An index
        // outside 0..6 throws IndexOutOfBoundsException. Sub filters upload the whole buffer as
        // g_intensity when their program declares it.
        this.progressBuffer.put(index, percent / 100.0f);
        for (SubDistortionFilter subDistortionFilter : this.subFilters) {
            subDistortionFilter.setProgressBuffer(this.progressBuffer);
        }
    }

    @Override
    public void setSliderProgress(int level) {
        if (this.hasModel) {
            // Scales the slider by 0.0125, so level 80 gives 1.0 and level 40 gives 0.5. The
            // built-in sub filter shader uses this as sliderProgress, blending from undistorted at
            // 0 to full distortion at 1.
            this.progress = 0.0125f * level;
            for (SubDistortionFilter subDistortionFilter : this.subFilters) {
                subDistortionFilter.setProgress(this.progress);
            }
        }
    }

    @Override
    public String getModelName() {
        // May be null or empty, and in that case slider changes are ignored.
        return this.params.modelName;
    }

    @Override
    public float getProgress() {
        return this.progress;
    }
}
