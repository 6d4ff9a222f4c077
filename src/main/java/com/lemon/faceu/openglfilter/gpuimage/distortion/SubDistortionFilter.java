/*
 * Renders one distortion pass for one face by drawing the face mesh from FaceDistortionLib over
 * the input texture, using either the configured shaders or the built-in ones. The owning filter
 * calls renderWithMesh per face, which stores the mesh and landmarks, runs computeControlParams
 * over the represent params and then draws. onDrawArraysPre uploads only the uniforms the program
 * actually declares. The built-in vertex shader moves each texture coordinate through RealStep
 * stretch, enlarge or narrow steps in pixel units, then blends toward the result by
 * sliderProgress.
 */
package com.lemon.faceu.openglfilter.gpuimage.distortion;

import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Pair;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseGpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.tencent.bugly.crashreport.CrashReport;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

class SubDistortionFilter extends BaseGpuFilter {
    /**
     * Source of represent params, shaders and texture paths; its representParams list decides
     * whether the step buffers below exist.
     */
    private SubFilterConfig config;
    private FaceDistortionLib distortionLib;
    /**
     * Locations of outlinePoints0 through outlinePoints105, with -1 wherever the program lacks
     * that name.
     */
    private int[] outlineLocations;
    private FaceMesh mesh = null;
    private int intensityLocation = -1;
    private int reshapeLocation = -1;
    private int outlinePointsLocation = -1;
    private int startPointLocation = -1;
    private int endPointLocation = -1;
    private int actionTypeLocation = -1;
    private int intensityArrayLocation = -1;
    private int radiusLocation = -1;
    private int realStepLocation = -1;
    private int sliderProgressLocation = -1;
    /**
     * Owned by the parent filter and shared across sub filters; uploaded from index 0 as
     * g_intensity, so it must be set before drawing when that uniform exists.
     */
    private FloatBuffer progressBuffer = null;
    private int[] reshapeValues = null;
    /**
     * Landmarks of the face being drawn: 106 pixel points with y flipped, set per face by
     * renderWithMesh.
     */
    private FloatBuffer landmarkBuffer = null;
    private boolean hasOutlineLocations = false;
    /**
     * actionInts holds 3 ints and coeffBuffer 6 floats per represent param. Both are filled once
     * in the constructor and passed to computeControlParams as its fixed inputs.
     */
    private IntBuffer actionInts = null;
    private FloatBuffer coeffBuffer = null;
    /**
     * symmetryInts (3 ints per param) and stepFloats (5 floats per param) are written nowhere else
     * in this class; the values read at draw time come from computeControlParams.
     */
    private IntBuffer symmetryInts = null;
    private FloatBuffer stepFloats = null;
    /**
     * Per-step uniform arrays repacked before each draw: 2 floats per step for the start and end
     * points, one value per step for the others.
     */
    private FloatBuffer startPointBuffer = null;
    private FloatBuffer endPointBuffer = null;
    private IntBuffer actionTypeBuffer = null;
    private FloatBuffer intensityBuffer = null;
    private FloatBuffer radiusBuffer = null;
    /**
     * True only when the last computeControlParams call returned 0; the step uniforms are uploaded
     * only then.
     */
    private boolean controlParamsReady = false;
    /**
     * Uploaded as sliderProgress; the built-in shader leaves coordinates unchanged at 0 and
     * applies the full offset at 1.
     */
    private float progress = 1.0f;

    public SubDistortionFilter(String folder, SubFilterConfig subFilterConfig, FaceDistortionLib faceDistortionLib) {
        // A null or empty shader string in the config falls back to the built-in distortion vertex
        // shader or a plain texture lookup fragment shader.
        super(folder, TextUtils.isEmpty(subFilterConfig.vertexShader) ? "attribute vec4 position;\nattribute vec2 inputTextureCoordinate;\nvarying vec2 textureCoordinate;\nuniform int surfaceWidth;\nuniform int surfaceHeight;\n\nuniform float sliderProgress; //default [0.0~1.0]\n\n#define MAX_STEP 40     //最大步数\n\nuniform vec2 startPoint[MAX_STEP];\nuniform vec2 endPoint[MAX_STEP];\nuniform int actionType[MAX_STEP];\nuniform float intensity[MAX_STEP];\nuniform float radius[MAX_STEP];\nuniform int RealStep;   //记录形变实际使用的步数\n//#define RealStep 40\t//记录形变实际使用的步数\n\nvec2 stretchFun(vec2 textureCoord, vec2 originPosition, vec2 targetPosition, float radius, float intensity)\n{\n\tvec2 offset = vec2(0.0);\n\tvec2 result = vec2(0.0);\n\tvec2 direction = targetPosition - originPosition;\n\tfloat lengthA = length(direction);\n\t//if(lengthA<0.0001)   return (textureCoord-direction);\n\tfloat infect = distance(textureCoord, originPosition)/radius;\n\t//infect = 1.0-infect;\n\tinfect = clamp(1.0-infect,0.0,1.0);\n\t//infect = smoothstep(0.0,1.0,1.0-infect);\n\toffset = direction * infect*intensity;\n\tresult = textureCoord - offset;\n\treturn result;\n}\n\nvec2 enlargeFun(vec2 curCoord,vec2 circleCenter,float radius,float intensity)\n{\n\tfloat currentDistance = distance(curCoord,circleCenter);\n\t//if (currentDistance<=radius)\n\t{\n\t\tfloat weight = currentDistance/radius;\n\t\tweight = 1.0-intensity*(1.0-weight*weight);\n\t\tweight = clamp(weight,0.0,1.0);\n\t\tcurCoord = circleCenter+(curCoord-circleCenter)*weight;\n\t}\n\treturn curCoord;\n}\n\nvec2 narrowFun(vec2 curCoord,vec2 circleCenter,float radius,float intensity)\n{\n\tfloat currentDistance = distance(curCoord,circleCenter);\n\t//if (currentDistance<=radius)\n\t{\n\t\tfloat weight = currentDistance/radius;\n\t\tweight = 1.0-intensity*(1.0-weight*weight);\n\t\tweight = clamp(weight,0.0001,1.0);\n\t\tcurCoord = circleCenter+(curCoord-circleCenter)/weight;\n\t}\n\treturn curCoord;\n}\n\n\nvoid main()\n{\n\tgl_Position = position;//MVPMatrix * position;\n\n\tvec2 x_y = vec2(float(surfaceWidth),(surfaceHeight));\n\tvec2 curCoord = inputTextureCoordinate*x_y;\n\tvec2 srcPoint               = vec2(0.0);\n\tvec2 dstPoint               = vec2(0.0);\n\n\tfor(int i=0;i<RealStep;i++)\n\t{\n\t\tsrcPoint        = startPoint[i];\n\t\tdstPoint        = endPoint[i];\n\t\tif(actionType[i]== 0)       //stretch\n\t\t{\n\t\t\tcurCoord        = stretchFun(curCoord,srcPoint,dstPoint, radius[i], intensity[i]);\n\t\t}\n\t\telse if(actionType[i] == 1)     //enlarge\n\t\t{\n\t\t\tcurCoord = enlargeFun(curCoord, dstPoint, radius[i],intensity[i]);\n\t\t}\n\t\telse if(actionType[i] == 2)    //narrow\n\t\t{\n\t\t\tcurCoord = narrowFun(curCoord, dstPoint, radius[i],intensity[i]);\n\t\t}\n\t}\n\t\n\ttextureCoordinate = inputTextureCoordinate+(curCoord/x_y-inputTextureCoordinate)*sliderProgress;\n}\n" : subFilterConfig.vertexShader, TextUtils.isEmpty(subFilterConfig.fragmentShader) ? "precision highp float;\n\nuniform sampler2D inputImageTexture;\nvarying highp vec2 textureCoordinate;\n\nvoid main()\n{\n    mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n    gl_FragColor = textureColor;\n}\n" : subFilterConfig.fragmentShader);
        this.filterName = "MicroSubDistortionFilter";
        this.config = subFilterConfig;
        this.distortionLib = faceDistortionLib;
        // Without represent params none of the step buffers are allocated and controlParamsReady
        // stays false, so step uniforms are never set. With 4 params the sizes are: actionInts 12,
        // coeffBuffer 24, symmetryInts 12, stepFloats 20, start and end points 8 each, and 4 each
        // for action type, intensity and radius.
        if (this.config.representParams != null) {
            int size = this.config.representParams.size();
            this.actionInts = IntBuffer.allocate(size * 3);
            this.coeffBuffer = FloatBuffer.allocate(size * 6);
            this.symmetryInts = IntBuffer.allocate(size * 3);
            this.stepFloats = FloatBuffer.allocate(size * 5);
            this.startPointBuffer = FloatBuffer.allocate(size * 2);
            this.endPointBuffer = FloatBuffer.allocate(size * 2);
            this.actionTypeBuffer = IntBuffer.allocate(size);
            this.intensityBuffer = FloatBuffer.allocate(size);
            this.radiusBuffer = FloatBuffer.allocate(size);
            fillRepresentBuffers();
        }
        // Texture paths are relative to this sub filter's folder and are added in list order.
        for (int i = 0; i < this.config.texturePaths.size(); i++) {
            addImagePath(this.folderPath + "/" + this.config.texturePaths.get(i));
        }
    }

    /**
     * Writes 3 ints and 4 floats per param; param n starts at index n*3 and n*6, and the last 2 of
     * its 6 coefficient slots stay zero.
     */
    private void fillRepresentBuffers() {
        this.actionInts.position(0);
        this.coeffBuffer.position(0);
        for (RepresentParam representParam : this.config.representParams) {
            this.actionInts.put(representParam.actionType);
            this.actionInts.put(representParam.symmetriType);
            this.actionInts.put(representParam.id);
            // After three int puts the position is n*3+3, so this yields n*6; for the second
            // param, 6/3*6-6 = 6. The position has to be recomputed because the previous four
            // floats left it at n*6+4.
            this.coeffBuffer.position(this.actionInts.position() / 3 * 6 - 6);
            this.coeffBuffer.put(representParam.coeff1);
            this.coeffBuffer.put(representParam.coeff2);
            this.coeffBuffer.put(representParam.radiusCoeff);
            this.coeffBuffer.put(representParam.intensity);
        }
    }

    @Override
    public void loadProgram() {
        // tryCreateProgram yields the program id, or -1 together with an error message.
        Pair<Integer, String> result = FrameBufferUtil.tryCreateProgram(this.vertexShader, this.fragmentShader);
        if (((Integer) result.first).intValue() == -1) {
            CrashReport.postCatchedException(new Exception("load distortion filter error, " + ((String) result.second)));
            Logger.e("StepSubDistortionFilter", "onLoadProgram error: " + ((String) result.second));
            // fall back to a pass-through program
            this.vertexShader = "attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}";
            this.fragmentShader = "varying highp vec2 textureCoordinate;\n \nuniform sampler2D inputImageTexture;\n \nvoid main()\n{\n     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n}";
            // The pass-through program declares none of the distortion uniforms, so every location
            // found in onInit is -1 and the draw only samples the texture through the mesh.
            this.programId = FrameBufferUtil.createProgram(this.vertexShader, this.fragmentShader);
            return;
        }
        this.programId = ((Integer) result.first).intValue();
    }

    @Override
    public void onInit() {
        super.onInit();
        // Two naming schemes are looked up: individual uniforms outlinePoints0 through
        // outlinePoints105 here, and a single outlinePoints array below; a program may use either.
        this.outlineLocations = new int[106];
        for (int i = 0; i < 106; i++) {
            String name = "outlinePoints" + i;
            this.outlineLocations[i] = GLES20.glGetUniformLocation(programId, name);
            if (!this.hasOutlineLocations && this.outlineLocations[i] != -1) {
                this.hasOutlineLocations = true;
            }
        }
        this.reshapeLocation = GLES20.glGetUniformLocation(programId, "reshapeArray");
        this.intensityLocation = GLES20.glGetUniformLocation(programId, "g_intensity");
        this.outlinePointsLocation = GLES20.glGetUniformLocation(programId, "outlinePoints");
        this.startPointLocation = GLES20.glGetUniformLocation(programId, "startPoint");
        this.endPointLocation = GLES20.glGetUniformLocation(programId, "endPoint");
        this.actionTypeLocation = GLES20.glGetUniformLocation(programId, "actionType");
        this.intensityArrayLocation = GLES20.glGetUniformLocation(programId, "intensity");
        this.radiusLocation = GLES20.glGetUniformLocation(programId, "radius");
        // Any lookup here may yield -1, and onDrawArraysPre sets only the uniforms whose location
        // is not -1.
        this.realStepLocation = GLES20.glGetUniformLocation(programId, "RealStep");
        this.sliderProgressLocation = GLES20.glGetUniformLocation(programId, "sliderProgress");
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        super.onDrawArraysPre(textureId);
        if (this.intensityLocation != -1) {
            this.progressBuffer.position(0);
            setFloatArray(this.intensityLocation, this.progressBuffer);
        }
        if (this.reshapeLocation != -1) {
            if (this.reshapeValues == null) {
                // A one-element array holding 1 when this filter's face result has any face, else
                // 0.
                this.reshapeValues = new int[1];
            }
            Arrays.fill(this.reshapeValues, this.faceResult.faceCount > 0 ? 1 : 0);
            setIntArray(this.reshapeLocation, this.reshapeValues);
        }
        if (this.sliderProgressLocation != -1) {
            setFloat(this.sliderProgressLocation, this.progress);
        }
        if (this.hasOutlineLocations) {
            // Each found point uniform gets that landmark's pixel x and flipped y; outlinePoints3,
            // for example, reads slots 6 and 7.
            for (int point = 0; point < 106; point++) {
                if (this.outlineLocations[point] != -1) {
                    GLES20.glUniform2f(this.outlineLocations[point], this.landmarkBuffer.get(point * 2), this.landmarkBuffer.get((point * 2) + 1));
                }
            }
        }
        if (this.outlinePointsLocation != -1) {
            this.landmarkBuffer.position(0);
            setFloatVec2Array(this.outlinePointsLocation, this.landmarkBuffer);
        }
        // Step uniforms are refreshed only when this face's control params were computed
        // successfully; otherwise they are not updated for this draw.
        if (this.config != null && this.config.representParams != null && this.controlParamsReady) {
            int size = this.config.representParams.size();
            // stepFloats holds intensity, start x, start y, end x and end y per step. symmetryInts
            // slot 0 is the action type and slot 2 the radius, which is widened to float. For step
            // 1, stepFloats[5..9] and symmetryInts[3] and [5] go to intensity[1], start and end
            // [2..3], actionType[1] and radius[1].
            for (int step = 0; step < size; step++) {
                int symmetryOffset = step * 3;
                int stepOffset = step * 5;
                this.intensityBuffer.put(step, this.stepFloats.get(stepOffset));
                this.startPointBuffer.put(step * 2, this.stepFloats.get(stepOffset + 1));
                this.startPointBuffer.put((step * 2) + 1, this.stepFloats.get(stepOffset + 2));
                this.endPointBuffer.put(step * 2, this.stepFloats.get(stepOffset + 3));
                this.endPointBuffer.put((step * 2) + 1, this.stepFloats.get(stepOffset + 4));
                this.actionTypeBuffer.put(step, this.symmetryInts.get(symmetryOffset));
                this.radiusBuffer.put(step, this.symmetryInts.get(symmetryOffset + 2));
            }
            if (this.startPointLocation != -1) {
                this.startPointBuffer.position(0);
                setFloatVec2Array(this.startPointLocation, this.startPointBuffer);
            }
            if (this.endPointLocation != -1) {
                this.endPointBuffer.position(0);
                setFloatVec2Array(this.endPointLocation, this.endPointBuffer);
            }
            if (this.actionTypeLocation != -1) {
                this.actionTypeBuffer.position(0);
                setIntBuffer(this.actionTypeLocation, this.actionTypeBuffer);
            }
            if (this.intensityArrayLocation != -1) {
                this.intensityBuffer.position(0);
                setFloatArray(this.intensityArrayLocation, this.intensityBuffer);
            }
            if (this.radiusLocation != -1) {
                this.radiusBuffer.position(0);
                setFloatArray(this.radiusLocation, this.radiusBuffer);
            }
            if (this.realStepLocation != -1) {
                // RealStep is set to the param count, which the built-in shader uses as its loop
                // bound.
                setInteger(this.realStepLocation, size);
            }
        }
    }

    private void updateControlParams(FaceMesh faceMesh, FloatBuffer landmarks, FloatBuffer normalizedPoints) {
        // The mesh and landmarks belong to the parent's per-face lists and are only referenced
        // here.
        this.mesh = faceMesh;
        this.landmarkBuffer = landmarks;
        if (this.config == null || this.config.representParams == null) {
            this.controlParamsReady = false;
        } else {
            // The call takes the landmark pixels plus the fixed action and coefficient arrays with
            // strides 3 and 6, the symmetryInts and stepFloats arrays with strides 3 and 5, and
            // the param count. Any nonzero return marks the params as not ready.
            this.controlParamsReady = this.distortionLib.computeControlParams(landmarks.array(), this.actionInts.array(), 3, this.coeffBuffer.array(), 6, this.symmetryInts.array(), 3, this.stepFloats.array(), 5, this.config.representParams.size()) == 0;
        }
    }

    @Override
    public void onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // drawMesh needs a mesh from renderWithMesh; mesh starts null, so a draw before any
        // renderWithMesh call fails there.
        prepareFaceMeshes();
        GLES20.glUseProgram(this.programId);
        runPendingOnDrawTasks();
        if (this.isInitialized) {
            // Clears whichever framebuffer the parent bound to transparent black before drawing
            // the mesh.
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            drawMesh(textureId);
        }
    }

    public void renderWithMesh(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, FaceMesh faceMesh, FloatBuffer landmarks, FloatBuffer normalizedPoints) {
        // Order matters: control params, mesh and landmarks must be in place before onDrawFrame
        // uploads uniforms and draws.
        updateControlParams(faceMesh, landmarks, normalizedPoints);
        onDrawFrame(textureId, cubeBuffer, textureBuffer);
    }

    private void drawMesh(int textureId) {
        // Positions and texture coordinates are 2 floats per vertex, read from position 0 of the
        // mesh buffers.
        this.mesh.vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(this.positionAttribute, 2, GLES20.GL_FLOAT, false, 0, this.mesh.vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.positionAttribute);
        this.mesh.texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(this.textureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, this.mesh.texCoordBuffer);
        GLES20.glEnableVertexAttribArray(this.textureCoordinateAttribute);
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            FrameBufferUtil.bindTexture(getTextureTarget(), textureId);
            GLES20.glUniform1i(this.textureUniform, 0);
        }
        onDrawArraysPre(textureId);
        // The index count is the buffer's full capacity.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, this.mesh.indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, this.mesh.indexBuffer);
        GLES20.glDisableVertexAttribArray(this.positionAttribute);
        GLES20.glDisableVertexAttribArray(this.textureCoordinateAttribute);
        afterDraw(textureId);
        FrameBufferUtil.bindTexture(getTextureTarget(), 0);
    }

    public void setProgressBuffer(FloatBuffer progressBuffer) {
        // Only the reference is stored, so later writes into the shared buffer are seen without
        // calling this again.
        this.progressBuffer = progressBuffer;
    }

    @Override
    public boolean isEnabled() {
        // Reported as enabled regardless of progress.
        return true;
    }

    public void setProgress(float progress) {
        // Not clamped; the value goes straight to sliderProgress at the next draw.
        this.progress = progress;
    }
}
