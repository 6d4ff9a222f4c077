/*
 * Wraps one GPU shader pass and feeds it three optional uniforms on each draw. If a vertex or
 * fragment name is empty, a plain pass-through shader text is used in its place. processFrame
 * records whether a face is present, onInit looks up the uniform locations, and onDrawArraysPre
 * sends the per-frame values. setStrength turns a 0–100 slider into the strength uniform, and that
 * value also decides isEnabled.
 */
package com.lemon.faceu.openglfilter.gpuimage.envfilter;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseGpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterItem;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lm.camerabase.config.CameraConfig;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.detect.FaceInfo;

import java.util.ArrayList;

public class EnvFilter extends BaseGpuFilter implements FilterItem {
    /**
     * Only when this is true can a face trigger (see isTriggered) set disableEffect to 1; when
     * false, a real texture always gets 0.
     */
    public boolean effectEnabled = false;
    public int mType;
    /**
     * Selects the trigger checked in isTriggered: 0, 5 or 17. The default -1 matches none, so
     * nothing triggers.
     */
    public int faceType = -1;

    // 是否禁用当前的滤镜功能
    private int disableEffectLoc = -1;
    /**
     * Each uniform location stays -1 until onInit, and stays -1 if the shader lacks that uniform;
     * a location of -1 means that value is never sent.
     */
    private int unuseBeautifyLoc = -1;
    // 没有人脸时unuseBeautify的作用
    private int noFaceFlag = 0;
    private int strengthLoc = -1;
    private float strength = 0.f;
    //item id
    private int filterId = 0;
    //item type
    private int filterType = 0;

    /**
     * Extra source paths are registered in array order before initExec is called; a null array
     * adds none.
     */
    public EnvFilter(int id, int type, String folder, String vertexName, String fragName, String[] extraNames) {
        super(folder, StringUtils.isEmpty(vertexName) ? "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}" : vertexName,
                StringUtils.isEmpty(fragName) ? "varying highp vec2 textureCoordinate;\n" +
                        " \n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "}" : fragName);

        this.filterId = id;
        this.filterType = type;
        if (StringUtils.isEmpty(folder)){
            Logger.w("EnvFilterNet", "unzip path is null or nil");
        }

        if (extraNames != null) {
            for (int i = 0; i < extraNames.length; i++) {
                addExtraSource(extraNames[i]);
            }
        }

        initExec();
    }

    /**
     * Creates the inherited list on first use and keeps paths in call order, duplicates included.
     */
    void addExtraSource(String path) {
        if (extraSources == null) {
            extraSources = new ArrayList<>();
        }
        extraSources.add(path);
    }

    /**
     * Runs after super.onInit, because the lookups need the programId that the base class sets up.
     */
    @Override
    public void onInit() {
        super.onInit();
        disableEffectLoc = GLES20.glGetUniformLocation(programId, "disableEffect");
        unuseBeautifyLoc = GLES20.glGetUniformLocation(programId, "unuseBeautify");
        strengthLoc = GLES20.glGetUniformLocation(programId, "strength");

    }

    @Override
    protected void onDrawArraysPre(int texId) {
        super.onDrawArraysPre(texId);
        if (-1 != disableEffectLoc) {
            // A texId of -1 sends 2 whatever the enable or trigger state is. Otherwise the value
            // is 1 only when effectEnabled is true and the face trigger fires, and 0 in every
            // other case.
            if (texId == -1) {
                setInteger(disableEffectLoc, 2);
            } else {
                if (effectEnabled) {
                    if (isTriggered()) {
                        setInteger(disableEffectLoc, 1);
                    } else {
                        setInteger(disableEffectLoc, 0);
                    }
                } else {
                    setInteger(disableEffectLoc, 0);
                }
            }
        }

        if (-1 != unuseBeautifyLoc) {
            //根据是否有人脸判断是否开启美化效果
            setInteger(unuseBeautifyLoc, noFaceFlag);
        }
        
        if (-1 != strengthLoc) {
            setFloat(strengthLoc, strength);
        }
    }

    @Override
    public FaceInfo[] processFrame(FaceFrame faceInputWrapper, int w, int h) {
        FaceInfo[] faces = super.processFrame(faceInputWrapper, w, h);
        // Uses faceResult after super.processFrame has run. For example, zero faces outside front
        // record sets the flag to 1, while any face, or front record, sets it to 0.
        if (faceResult.faceCount <= 0 && !CameraConfig.getInstance().isFrontRecord()) {
            //无人脸 并且不是 FrontRecord页面需要打开美化
            noFaceFlag = 1;
        } else {
            noFaceFlag = 0;
        }
        return faces;
    }

    boolean isTriggered() {
        if ((faceType == 0 && faceResult.isMouthOpen())
                || (faceType == 17 && faceResult.isTriggerType17Active())
                || (faceType == 5 && faceResult.isTriggerType5Active())) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Inverts the slider. For example, s=30 gives (100-30)/100 = 0.7. Any s at or below 0 gives 1,
     * and any s at or above 100 gives 0.
     */
    @Override
    public void setStrength(int s) {
        if (s <= 0) {
            //去除滤镜效果
            strength = 1;
        } else if (s >= 100) {
            strength = 0;
        } else {
            strength = (100 - s) / 100.f;
        }
    }

    /**
     * Ids of 0 or less give null instead of a string.
     */
    @Override
    public String getId() {
        if (filterId > 0) {
            return String.valueOf(filterId);
        } else {
            return null;
        }
    }

    @Override
    public int getType() {
        return filterType;
    }

    /**
     * A strength of 1, which any s <= 0 produces, turns the filter off whatever the base state is.
     */
    @Override
    public boolean isEnabled() {
        return (strength < 1.f && super.isEnabled());
    }
}
