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

/**
 * Chains each sub filter over each detected face through pooled framebuffers, feeding each pass's
 * texture into the next.
 */
public class FaceDistortionFilter extends BaseGpuFilter implements FilterParams, DistortionControl {
    private List<FloatBuffer> faceOutputBuffers;
    private List<FaceMesh> faceMeshes;
    private boolean hasModel;
    private FaceDistortionLib distortionLib;
    private List<FloatBuffer> landmarkBuffers;
    private DistortionFilterParams params;
    private float progress;
    private FloatBuffer progressBuffer;
    private List<SubDistortionFilter> subFilters;

    public FaceDistortionFilter(String str, DistortionFilterParams distortionFilterParams) {
        super(str, "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}");
        this.hasModel = false;
        this.progress = 1.0f;
        this.filterName = "MicroDistortion";
        this.params = distortionFilterParams;
        this.faceOutputBuffers = new ArrayList();
        this.faceMeshes = new ArrayList();
        this.landmarkBuffers = new ArrayList();
        this.subFilters = new ArrayList();
        this.distortionLib = new FaceDistortionLib();
        this.distortionLib.createFaceMeshHandle();
        // Holds 7 slider values, so setParam indices must be in 0..6.
        this.progressBuffer = FloatBuffer.allocate(7);
        this.hasModel = !TextUtils.isEmpty(this.params.modelName);
        createSubFilters();
    }

    private void createSubFilters() {
        for (SubFilterConfig subFilterConfig : this.params.subFilterConfigs) {
            SubDistortionFilter subDistortionFilter = new SubDistortionFilter(new File(this.params.path, subFilterConfig.name).getAbsolutePath(), subFilterConfig, this.distortionLib);
            subDistortionFilter.setProgressBuffer(this.progressBuffer);
            this.subFilters.add(subDistortionFilter);
        }
    }

    @Override
    public void onOutputSizeChanged(int i, int i2) {
        super.onOutputSizeChanged(i, i2);
        for (SubDistortionFilter subDistortionFilter : this.subFilters) {
            subDistortionFilter.onOutputSizeChanged(i, i2);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        for (SubDistortionFilter subDistortionFilter : this.subFilters) {
            subDistortionFilter.init();
        }
    }

    @Override
    public FaceInfo[] processFrame(FaceFrame faceFrame, int i, int i2) {
        for (SubDistortionFilter subDistortionFilter : this.subFilters) {
            subDistortionFilter.processFrame(faceFrame, i, i2);
        }
        return super.processFrame(faceFrame, i, i2);
    }

    @Override
    public void prepareFaceMeshes() {
        super.prepareFaceMeshes();
        int i = this.faceResult.faceCount;
        while (this.faceOutputBuffers.size() < i) {
            // 212 floats hold 106 landmark x,y pairs.
            this.faceOutputBuffers.add(FloatBuffer.allocate(212));
        }
        while (this.faceMeshes.size() < i) {
            this.faceMeshes.add(new FaceMesh());
        }
        while (this.landmarkBuffers.size() < i) {
            this.landmarkBuffers.add(FloatBuffer.allocate(212));
        }
        for (int i2 = 0; i2 < i; i2++) {
            PointF[] points = this.faceResult.faceInfos[i2].getPoints();
            FaceMesh faceMesh = this.faceMeshes.get(i2);
            FloatBuffer floatBuffer = this.faceOutputBuffers.get(i2);
            floatBuffer.clear();
            FloatBuffer floatBuffer2 = this.landmarkBuffers.get(i2);
            for (int i3 = 0; i3 < 106; i3++) {
                floatBuffer2.put(i3 * 2, points[i3].x);
                // Landmarks are stored twice: in pixels with y flipped for the shaders, and
                // normalized to 0..1 with y unflipped for the mesh computation; a point at (360,
                // 200) in 720x1280 gives (360, 1080) and (0.5, 0.15625).
                floatBuffer2.put((i3 * 2) + 1, this.outputHeight - points[i3].y);
                floatBuffer.put(i3 * 2, points[i3].x / this.outputWidth);
                floatBuffer.put((i3 * 2) + 1, points[i3].y / this.outputHeight);
            }
            this.distortionLib.computeFaceMesh(floatBuffer.array(), faceMesh);
        }
    }

    @Override
    public void onDrawFrame(int i, FloatBuffer floatBuffer, FloatBuffer floatBuffer2) {
        prepareFaceMeshes();
        runPendingOnDrawTasks();
        if (this.isInitialized) {
            // With no faces, the input is copied through at full screen.
            if (this.faceResult.faceCount <= 0) {
                GLES20.glUseProgram(this.programId);
                drawFullScreen(i, floatBuffer, floatBuffer2);
                return;
            }
            // A null output framebuffer means rendering goes to framebuffer 0, the default target.
            Pair<Integer, Integer> pair = this.outputFrameBuffer == null ? new Pair<>(0, 0) : this.outputFrameBuffer;
            Pair<Integer, Integer> inputBuffer = null;
            for (int i2 = 0; i2 < this.subFilters.size(); i2++) {
                boolean isLastFilter = i2 == this.subFilters.size() - 1;
                SubDistortionFilter subDistortionFilter = this.subFilters.get(i2);
                for (int i3 = 0; i3 < this.faceResult.faceCount; i3++) {
                    Pair<Integer, Integer> frameBuffer = this.frameBufferCache.obtain();
                    // only the last face of the last sub filter renders into the output framebuffer
                    boolean isFinalPass = isLastFilter && i3 == this.faceResult.faceCount - 1;
                    if (isFinalPass) {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pair.first.intValue());
                    } else {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.first.intValue());
                    }
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                    subDistortionFilter.renderWithMesh(i, floatBuffer, floatBuffer2, this.faceMeshes.get(i3), this.landmarkBuffers.get(i3), this.faceOutputBuffers.get(i3));
                    // The framebuffer read by this pass goes back to the pool; the one just drawn
                    // stays out until the next pass has read it.
                    this.frameBufferCache.recycle(inputBuffer);
                    if (!isFinalPass) {
                        i = frameBuffer.second.intValue();
                        inputBuffer = frameBuffer;
                    } else {
                        this.frameBufferCache.recycle(frameBuffer);
                    }
                }
            }
        }
    }

    private void drawFullScreen(int i, FloatBuffer floatBuffer, FloatBuffer floatBuffer2) {
        floatBuffer.position(0);
        GLES20.glVertexAttribPointer(this.positionAttribute, 2, GLES20.GL_FLOAT, false, 0, floatBuffer);
        GLES20.glEnableVertexAttribArray(this.positionAttribute);
        floatBuffer2.position(0);
        GLES20.glVertexAttribPointer(this.textureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, floatBuffer2);
        GLES20.glEnableVertexAttribArray(this.textureCoordinateAttribute);
        if (i != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            FrameBufferUtil.bindTexture(getTextureTarget(), i);
            GLES20.glUniform1i(this.textureUniform, 0);
        }
        onDrawArraysPre(i);
        // A strip over 4 vertices covering the full quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(this.positionAttribute);
        GLES20.glDisableVertexAttribArray(this.textureCoordinateAttribute);
        afterDraw(i);
        FrameBufferUtil.bindTexture(getTextureTarget(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (BaseFaceFilter baseFaceFilter : this.subFilters) {
            baseFaceFilter.destroy();
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setParam(int i, int i2) {
        // Slider values 0..100 are scaled to 0..1; for example 50 gives 0.5.
        this.progressBuffer.put(i, i2 / 100.0f);
        for (SubDistortionFilter subDistortionFilter : this.subFilters) {
            subDistortionFilter.setProgressBuffer(this.progressBuffer);
        }
    }

    @Override
    public void setSliderProgress(int i) {
        if (this.hasModel) {
            // Slider values go from 0 to 80 for a progress range of 0..1, so 40 gives 0.5; values
            // above 80 give progress above 1.
            this.progress = 0.0125f * i;
            for (SubDistortionFilter subDistortionFilter : this.subFilters) {
                subDistortionFilter.setProgress(this.progress);
            }
        }
    }

    @Override
    public String getModelName() {
        return this.params.modelName;
    }

    @Override
    public float getProgress() {
        return this.progress;
    }
}
