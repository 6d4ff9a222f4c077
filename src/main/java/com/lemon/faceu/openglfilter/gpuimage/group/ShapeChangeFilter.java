/*
 * A face-reshaping pass whose shader sources are filled in from outside, with pass-through shaders
 * used when they are empty. After init it looks up one uniform location per point entry, plus the
 * time and level arrays. On each draw it feeds the chosen face points, or (0,0) for a face that is
 * not detected, and then the arrays when the shader declares them. The face count it reports is
 * maxCount.
 */
package com.lemon.faceu.openglfilter.gpuimage.group;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseGpuFilter;

import java.util.List;

/**
 * A face reshaping pass: its shader (read from the effect folder by the parser) gets the chosen
 * face points as "location0", "location1", ... (0..1 of the output), the eight time parameters as
 * "timeParams" and the strength levels as "levels".
 */
public class ShapeChangeFilter extends BaseGpuFilter {
    public String name;
    public int maxCount;
    public int resLoadType;
    public String audio;
    public int soundPlayMode;
    /** Trigger type. */
    public int type;
    public List<ShapeChangePointEntry> pointEntries;
    public float[] timeParams;
    public List<String> resList;
    public float[] levels;

    private int[] pointLocations;
    private int timeParamsLocation = -1;
    private int levelsLocation = -1;
    /**
     * A single shared (0,0) point is sent for points whose face is missing, so no object is
     * allocated per draw.
     */
    private final PointF zero = new PointF(0, 0);

    /**
     * It starts with pass-through shaders; the parsed sources are placed in the vertexShader and
     * fragmentShader fields afterwards.
     */
    public ShapeChangeFilter() {
        super(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public String getVertexShader() {
        return vertexShader;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    @Override
    public void loadProgram() {
        // Empty sources are replaced just before compiling, so an entry without a shader still
        // renders as a pass-through.
        if (TextUtils.isEmpty(vertexShader)) {
            vertexShader = NO_FILTER_VERTEX_SHADER;
        }
        if (TextUtils.isEmpty(fragmentShader)) {
            fragmentShader = NO_FILTER_FRAGMENT_SHADER;
        }
        super.loadProgram();
    }

    @Override
    public void onInit() {
        super.onInit();
        // One location is looked up per point entry, "location0" up to "location(n-1)". Any name
        // the shader lacks gives -1.
        int count = pointEntries == null ? 0 : pointEntries.size();
        pointLocations = new int[count];
        for (int i = 0; i < count; i++) {
            pointLocations[i] = GLES20.glGetUniformLocation(programId, "location" + i);
        }
        timeParamsLocation = GLES20.glGetUniformLocation(programId, "timeParams");
        levelsLocation = GLES20.glGetUniformLocation(programId, "levels");
    }

    @Override
    public int getFaceCount() {
        return maxCount;
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        super.onDrawArraysPre(textureId);
        for (int i = 0; i < pointLocations.length; i++) {
            ShapeChangePointEntry entry = pointEntries.get(i);
            // A point on a face that is not detected is sent as (0,0). For example, with
            // groupIndex 1 and only one face found, location i gets zero.
            if (entry.groupIndex < faceResult.faceCount) {
                setFacePoint(pointLocations[i], entry.groupIndex, entry.pointIndex);
            } else {
                setPoint(pointLocations[i], zero);
            }
        }
        // The array is skipped when the shader has no such uniform or the parser gave no values.
        // Its length is sent as is, so it must not be larger than the shader's declared array.
        if (timeParamsLocation != -1 && timeParams != null) {
            GLES20.glUniform1fv(timeParamsLocation, timeParams.length, timeParams, 0);
        }
        if (levelsLocation != -1 && levels != null) {
            GLES20.glUniform1fv(levelsLocation, levels.length, levels, 0);
        }
    }

    public static class ShapeChangePointEntry {
        /** Index of the face the point belongs to. */
        public int groupIndex;
        public int pointIndex;
    }
}
