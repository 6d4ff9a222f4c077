package com.lemon.faceu.openglfilter.gpuimage.params;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseGpuFilter;

import java.nio.FloatBuffer;

/**
 * A "params" effect (params type 1): the folder's fragment shader drawn over the frame with the
 * config's float parameters as {@code uniform float params[n]}, its images as
 * inputImageTexture2.., and the detected face count as {@code faceCount}.
 */
public class ParamsFilter extends BaseGpuFilter {
    private final ParamsConfig config;
    private int paramsLocation = -1;
    private int faceCountLocation = -1;

    public ParamsFilter(String dirPath, ParamsConfig config) {
        super(dirPath, NO_FILTER_VERTEX_SHADER, config.fragmentShader);
        this.config = config;
        // A null resource list adds no images; each name is a file inside dirPath.
        if (config.resourceNames != null) {
            for (String name : config.resourceNames) {
                addImagePath(dirPath + "/" + name);
            }
        }
        loadImages();
    }

    public ParamsConfig getConfig() {
        return config;
    }

    @Override
    public void onInit() {
        super.onInit();
        paramsLocation = GLES20.glGetUniformLocation(programId, "params");
        faceCountLocation = GLES20.glGetUniformLocation(programId, "faceCount");
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        super.onDrawArraysPre(textureId);
        // A location of -1 means the linked program has no active "params" uniform. A null or
        // empty array is skipped, not uploaded.
        if (paramsLocation != -1 && config.params != null && config.params.length > 0) {
            setFloatArray(paramsLocation, FloatBuffer.wrap(config.params));
        }
        // faceCount is set from the live face result on every pass, unlike params, which never
        // change after construction.
        if (faceCountLocation != -1) {
            setInteger(faceCountLocation, faceResult.faceCount);
        }
    }

    @Override
    public int getFaceCount() {
        return config.getFaceCount();
    }
}
