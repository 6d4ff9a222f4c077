/*
 * Smooths skin in a camera frame with three GPU passes. A horizontal edge-preserving blur and then
 * a vertical one render the input into two half-size offscreen textures. The final pass mixes the
 * input with that blur only where a pixel's hue and brightness fall in a skin-like range.
 * processFrame sets a per-frame mode from the face count, and onDrawFrame and onDrawArraysPre read
 * it: in bypass mode the blur passes are skipped and the shader writes the input unchanged. onInit
 * must run before drawing, since it creates the programs, the uniform locations and the two
 * framebuffers; onDestroy deletes them.
 */
package com.lemon.faceu.openglfilter.gpuimage.beauty;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterItem;
import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;
import com.lemon.faceu.sdk.utils.Logger;
import com.lm.camerabase.config.CameraConfig;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.detect.FaceInfo;

import java.nio.FloatBuffer;

public class BeautyFilter extends BaseFaceFilter implements FilterItem {
    public int mType;
    private static final String TAG = BeautyFilter.class.getSimpleName();
    /**
     * Returned as a decimal string by getId.
     */
    private int filterId;
    /**
     * Returned unchanged by getType.
     */
    private int filterType;

    /**
     * Final blend of the smoothed result over the input, uploaded as blurStrength. A value of 0
     * disables the filter through isEnabled, and a value of 0.999 or more makes the shader output
     * the smoothed color alone.
     */
    private float strength = 0.5f;

    /**
     * Two half-size render targets. Index 0 receives the horizontal blur of the input, and index 1
     * receives the vertical blur of that, which the final pass samples as blurTexture. Both arrays
     * are null before onInit and after onDestroy.
     */
    private int[] framebufferIds;
    private int[] textureIds;
    /**
     * A location is -1 when the linked program has no such active uniform, as can happen with
     * shaders passed to the second constructor; every upload checks for -1 first.
     */
    private int blurTextureLocation;
    private int blurStrengthLocation;
    private int unuseBeautifyLocation;
    /**
     * 0 means normal. 1 means the input passes straight through the shader without processing.
     * processFrame sets this for each frame.
     */
    private int bypassMode = 0;                 // 0: 正常， 1：直接写入纹理,不经过着色器处理，

    /** Blend factors of the shader; the numeric-levels constructor derives them from levels. */
    private float opacityFactor = 0.6f;
    private float brightFactor = 1.131f;
    private float brightContrastFactor = 1.158f;
    private float darkFactor = 0.979f;
    /**
     * Holds the locations of opacityFactor, factor2, factor3 and factor5, in the same order as the
     * factors array built in onDrawArraysPre. So brightFactor feeds factor2, brightContrastFactor
     * feeds factor3 and darkFactor feeds factor5.
     */
    private int[] factorLocations;

    private HorizontalBlurFilter horizontalBlurFilter;
    private VerticalBlurFilter verticalBlurFilter;

    /**
     * Passes the quad position through and hands the texture coordinate on to the fragment shader.
     */
    private final static String beautyVertexShader =
            "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}\n";

    /**
     * Builds a skin mask from HSV: opacity is 0 for hue 0.18..0.89 or value at most 0.2, ramps
     * over hue 0.16..0.18, 0.89..0.91 and value 0.2..0.3, else 1, so hue 0.17 gives (0.18 - 0.17)
     * / 0.02 = 0.5. Masked-out pixels are written unchanged. Pixels darker than their blur move
     * toward a brightened copy (factor2, factor3), brighter ones toward a darkened, flattened copy
     * (factor5). Since the constant factor7 is 0.963, the first branch always runs. The result
     * moves toward the blur by opacity times opacityFactor, then blurStrength blends it over the
     * input.
     */
    private final static String beautyFragmentShader =
            "uniform sampler2D inputImageTexture;\n" +
                    "uniform sampler2D blurTexture;\n" +
                    "uniform lowp float blurStrength;\n" +
                    "uniform bool unuseBeautify;\n" +
                    "\n" +
                    "varying highp vec2 textureCoordinate;\n" +
                    "\n" +
                    "uniform highp float opacityFactor;\n" +
                    "lowp float factor1 = 2.782;\n" +
                    "uniform lowp float factor2;\n" +
                    "uniform lowp float factor3;\n" +
                    "lowp float factor4 = 2.901;\n" +
                    "uniform lowp float factor5;\n" +
                    "lowp float factor6 = 0.639;\n" +
                    "lowp float factor7 = 0.963;\n" +
                    "\n" +
                    "lowp vec3 rgb2hsv(lowp vec3 rgb)\n" +
                    "{\n" +
                    "     lowp vec4 a = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);\n" +
                    "     highp vec4 b = mix(vec4(rgb.bg, a.wz), vec4(rgb.gb, a.xy), step(rgb.b, rgb.g));\n" +
                    "     highp vec4 c = mix(vec4(b.xyw, rgb.r), vec4(rgb.r, b.yzx), step(b.x, rgb.r));\n" +
                    "     highp float d = c.x - min(c.w, c.y);\n" +
                    "     highp float e = 1.0e-10;\n" +
                    "     lowp vec3 hsv = vec3(abs(c.z + (c.w - c.y) / (6.0 * d + e)), d / (c.x + e), c.x);\n" +
                    "     return hsv;\n" +
                    "}\n" +
                    "\n" +
                    "lowp vec3 ContrastSaturationBrightness(lowp vec3 color, lowp float brt, lowp float sat, lowp float con)\n" +
                    "{\n" +
                    "    const lowp float AvgLumR = 0.5;\n" +
                    "    const lowp float AvgLumG = 0.5;\n" +
                    "    const lowp float AvgLumB = 0.5;\n" +
                    "\n" +
                    "    const lowp vec3 LumCoeff = vec3(0.2125, 0.7154, 0.0721);\n" +
                    "\n" +
                    "    lowp vec3 AvgLumin = vec3(AvgLumR, AvgLumG, AvgLumB);\n" +
                    "    lowp vec3 brtColor = color * brt;\n" +
                    "    lowp vec3 intensity = vec3(dot(brtColor, LumCoeff));\n" +
                    "    lowp vec3 satColor = mix(intensity, brtColor, sat);\n" +
                    "    lowp vec3 conColor = mix(AvgLumin, satColor, con);\n" +
                    "\n" +
                    "    return conColor;\n" +
                    "}\n" +
                    "\n" +
                    " void main() {\n" +
                    "     lowp vec4 originColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "     if (unuseBeautify) {\n" +
                    "         gl_FragColor = originColor;\n" +
                    "         return;\n" +
                    "     }\n" +
                    "     lowp vec3 hsv = rgb2hsv(originColor.rgb);\n" +
                    "\n" +
                    "     lowp float opacity = 1.0;\n" +
                    "     if ((0.18 <= hsv.x && hsv.x <= 0.89) || hsv.z <= 0.2)\n" +
                    "     {\n" +
                    "         opacity = 0.0;\n" +
                    "     }\n" +
                    "\n" +
                    "     if (0.16 < hsv.x && hsv.x < 0.18)\n" +
                    "     {\n" +
                    "         opacity = min(opacity, (0.18 - hsv.x) / 0.02);\n" +
                    "     }\n" +
                    "\n" +
                    "     if (0.89 < hsv.x && hsv.x < 0.91)\n" +
                    "     {\n" +
                    "         opacity = min(opacity, 1.0 - (0.91 - hsv.x) / 0.02);\n" +
                    "     }\n" +
                    "\n" +
                    "     if (0.2 < hsv.z && hsv.z < 0.3)\n" +
                    "     {\n" +
                    "         opacity = min(opacity, 1.0 - (0.3 - hsv.z) / 0.1);\n" +
                    "     }\n" +
                    "\n" +
                    "     if (opacity == 0.0)\n" +
                    "     {\n" +
                    "         gl_FragColor = originColor;\n" +
                    "         return;\n" +
                    "     }\n" +
                    "\n" +
                    "     lowp vec4 blurColor = texture2D(blurTexture, textureCoordinate);\n" +
                    "\n" +
                    "     opacity = opacityFactor * opacity;\n" +
                    "\n" +
                    "     lowp float mixBFactor = distance(vec3(0.0, 0.0, 0.0), max(blurColor.rgb - originColor.rgb, 0.0)) * factor1;\n" +
                    "     lowp vec3 bColor = ContrastSaturationBrightness(originColor.rgb, factor2, 1.0, factor3);\n" +
                    "     lowp vec3 mixBColor = mix(originColor.rgb, bColor.rgb, mixBFactor);\n" +
                    "\n" +
                    "     lowp float mixDFactor = distance(vec3(0.0, 0.0, 0.0), max(originColor.rgb - blurColor.rgb, 0.0)) * factor4;\n" +
                    "     lowp vec3 darkColor = ContrastSaturationBrightness(originColor.rgb, factor5, 1.0, factor6);\n" +
                    "     lowp vec3 mixBDColor = mix(mixBColor.rgb, darkColor.rgb, mixDFactor);\n" +
                    "\n" +
                    "     lowp vec3 mixBlurColor;\n" +
                    "\n" +
                    "     if (factor7 < 0.999)\n" +
                    "     {\n" +
                    "         lowp vec3 mixOBDColor = mix(originColor.rgb, mixBDColor.rgb, factor7);\n" +
                    "         mixBlurColor = mix(mixOBDColor.rgb, blurColor.rgb, opacity);\n" +
                    "     }\n" +
                    "     else\n" +
                    "     {\n" +
                    "         mixBlurColor = mix(mixBDColor.rgb, blurColor.rgb, opacity);\n" +
                    "     }\n" +
                    "\n" +
                    "     if (blurStrength < 0.999)\n" +
                    "     {\n" +
                    "         gl_FragColor = vec4(mix(originColor.rgb, mixBlurColor.rgb, blurStrength), 1.0);\n" +
                    "     }\n" +
                    "     else\n" +
                    "     {\n" +
                    "         gl_FragColor = vec4(mixBlurColor.rgb, 1.0);\n" +
                    "     }\n" +
                    "}";

    /**
     * Uses the built-in shaders for all three passes and sets no output size here.
     */
    public BeautyFilter(int filterId, int filterType) {
        super(beautyVertexShader, beautyFragmentShader);
        horizontalBlurFilter = new HorizontalBlurFilter();
        verticalBlurFilter = new VerticalBlurFilter();
        this.filterId = filterId;
        this.filterType = filterType;
    }

    /**
     * Takes the source of all three programs. With the preset 360×640 output size, onInit creates
     * 180×320 blur targets if it runs before any size change.
     */
    public BeautyFilter(int filterId, int filterType, String beautyVertexShader, String beautyFragmentShader, String horizontalVertexShader, String horizontalFragmentShader, String verticalVertexShader, String verticalFragmentShader) {
        super(beautyVertexShader, beautyFragmentShader);
        horizontalBlurFilter = new HorizontalBlurFilter(horizontalVertexShader, horizontalFragmentShader);
        verticalBlurFilter = new VerticalBlurFilter(verticalVertexShader, verticalFragmentShader);
        outputWidth = 360;
        outputHeight = 640;
        this.filterId = filterId;
        this.filterType = filterType;
    }

    /**
     * Levels run 0..1 (larger values are read as percentages; below 0 keeps the default): smoothing
     * gives the blend strength, the radius the blur's sample spacing in pixels, whitening the
     * brightening of lighter skin, sharpening how much detail is kept, brightness the brightening
     * of darker skin and contrast the contrast of lighter skin. A level of 0.5 gives the defaults.
     */
    public BeautyFilter(int filterId, int filterType, float smoothLevel, float smoothRadius, float whiteLevel,
                        float sharpenLevel, float brightLevel, float contrastLevel) {
        this(filterId, filterType);
        // Worked values at 0.5: white gives 1 + 0.262 × 0.5 = 1.131, sharpen gives 1.2 × 0.5 =
        // 0.6, bright gives 0.958 + 0.021 = 0.979, and contrast gives 1 + 0.158 = 1.158.
        if (smoothLevel >= 0) {
            strength = unit(smoothLevel);
        }
        if (smoothRadius >= 0) {
            // The radius is passed on as given, not through unit, and both blur directions share
            // it.
            horizontalBlurFilter.setOffsetScale(smoothRadius);
            verticalBlurFilter.setOffsetScale(smoothRadius);
        }
        if (whiteLevel >= 0) {
            brightFactor = 1.0f + 0.262f * unit(whiteLevel);
        }
        if (sharpenLevel >= 0) {
            // Sharpening 0 gives min(1, 1.2) = 1.0, the full blur opacity. Sharpening 1 gives 0,
            // so no blur color is mixed in even where the skin mask applies.
            opacityFactor = Math.min(1.0f, 1.2f * (1.0f - unit(sharpenLevel)));
        }
        if (brightLevel >= 0) {
            darkFactor = 0.958f + 0.042f * unit(brightLevel);
        }
        if (contrastLevel >= 0) {
            brightContrastFactor = 1.0f + 0.316f * unit(contrastLevel);
        }
    }

    /**
     * Values above 1 are divided by 100 and the result is capped at 1. So 50 gives 0.5, 150 gives
     * 1.0, 0.8 stays 0.8, and 1.5 becomes 0.015.
     */
    private static float unit(float level) {
        return Math.min(1.0f, level > 1.0f ? level / 100f : level);
    }

    @Override
    public void onInit() {
        // The uniform lookups below read programId, so they come after super.onInit.
        super.onInit();
        verticalBlurFilter.init();
        horizontalBlurFilter.init();

        blurTextureLocation = GLES20.glGetUniformLocation(programId, "blurTexture");
        blurStrengthLocation = GLES20.glGetUniformLocation(programId, "blurStrength");
        unuseBeautifyLocation = GLES20.glGetUniformLocation(programId, "unuseBeautify");
        factorLocations = new int[]{GLES20.glGetUniformLocation(programId, "opacityFactor"),
                GLES20.glGetUniformLocation(programId, "factor2"),
                GLES20.glGetUniformLocation(programId, "factor3"),
                GLES20.glGetUniformLocation(programId, "factor5")};

        // Both targets start at half the output size, matching the half size that
        // onOutputSizeChanged passes to the blur filters; a 360-wide output gives 180-wide
        // targets.
        framebufferIds = new int[2];
        textureIds = new int[2];

        for (int i = 0; i < framebufferIds.length; i++) {
            GLES20.glGenFramebuffers(1, framebufferIds, i);
            GLES20.glGenTextures(1, textureIds, i);

            FrameBufferUtil.setupFrameBufferTexture(framebufferIds[i], textureIds[i], outputWidth / 2,
                    outputHeight / 2);
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        // The blur filters get half the size, which also recomputes their texture-space step from
        // offsetScale.
        super.onOutputSizeChanged(width, height);
        horizontalBlurFilter.onOutputSizeChanged(width / 2, height / 2);
        verticalBlurFilter.onOutputSizeChanged(width / 2, height / 2);

        // Skipped when the targets do not exist yet or were already deleted. Otherwise the
        // existing framebuffer and texture ids are kept and set up again at the new half size.
        if (framebufferIds != null && textureIds != null) {
            for (int i = 0; i < framebufferIds.length; i++) {
                FrameBufferUtil.setupFrameBufferTexture(framebufferIds[i], textureIds[i], width / 2,
                        height / 2);
                Logger.d(TAG, "new textureId: %d, fbId: %d", textureIds[i], framebufferIds[i]);
            }
        }
    }

    @Override
    protected void onDrawArraysPre(int index) {
        // After the base uniforms, this binds the vertical-blur result and uploads strength,
        // factors and mode for the final pass. The blur filters upload their own uniforms.
        super.onDrawArraysPre(index);

        if (blurTextureLocation != -1) {
            if (textureIds[1] != -1) {
                // GL_TEXTURE3 matches the sampler unit 3 set below. Unit 3 stays clear of the
                // input texture's unit.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                FrameBufferUtil.bindTexture(
                        getTextureTarget(), textureIds[1]);
                setInteger(blurTextureLocation, 3);
            }
        }
        if (blurStrengthLocation != -1) {
            // In bypass mode, blurStrength 0 together with unuseBeautify set below makes the
            // shader return the input color unchanged.
            if (bypassMode == 1) {
                setFloat(blurStrengthLocation, 0.f);
            } else {
                setFloat(blurStrengthLocation, strength);
            }
        }
        // The order must match factorLocations from onInit.
        float[] factors = {opacityFactor, brightFactor, brightContrastFactor, darkFactor};
        for (int i = 0; i < factors.length; i++) {
            if (factorLocations[i] != -1) {
                setFloat(factorLocations[i], factors[i]);
            }
        }
        // 人脸检测bypass模式不用混合美颜纹理， 直接传过去
        if (unuseBeautifyLocation != -1) {
            // bypassMode 1 reaches the shader's bool as true, and 0 reaches it as false.
            setInteger(unuseBeautifyLocation, bypassMode);
        }
    }

    @Override
    protected boolean usesOwnFramebuffer() {
        // onDrawFrame binds outputFrameBuffer.first itself, after the blur passes have drawn into
        // their own framebuffers.
        return true;
    }

    @Override
    public void onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The horizontal blur reads the input and writes target 0; the vertical blur reads target
        // 0 and writes target 1, so this order is required. In bypass mode both passes are
        // skipped, and target 1 keeps its earlier content, which the shader does not sample then.
        if (bypassMode == 0) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
            horizontalBlurFilter.onDrawFrame(textureId,
                    cubeBuffer, textureBuffer);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[1]);
            verticalBlurFilter.onDrawFrame(textureIds[0],
                    cubeBuffer, textureBuffer);
        }

        // Rebinding is needed because the blur passes left framebuffer 1 bound. The final pass
        // reads the original textureId plus the blur texture bound in onDrawArraysPre.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFrameBuffer.first);
        super.onDrawFrame(textureId, cubeBuffer, textureBuffer);
    }

    @Override
    public void onDestroy() {
        // The blur programs and the base program are released before the two offscreen targets.
        horizontalBlurFilter.destroy();
        verticalBlurFilter.destroy();
        super.onDestroy();

        // Nulling both arrays makes a repeated onDestroy and a later onOutputSizeChanged skip the
        // deleted ids.
        if (textureIds != null) {
            for (int i = 0; i < framebufferIds.length; i++) {
                Logger.d(TAG, "delete textureId: %d, fbId: %d", textureIds[i], framebufferIds[i]);
            }
            GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
            textureIds = null;
            GLES20.glDeleteFramebuffers(framebufferIds.length, framebufferIds, 0);
            framebufferIds = null;
        }
    }

    @Override
    public FaceInfo[] processFrame(FaceFrame faceFrame, int width, int height) {
        FaceInfo[] faceInfos = super.processFrame(faceFrame, width, height);
        // Bypass applies only when no face is found and the camera config does not ask for
        // beautifying without a face. The mode chosen here is what the following draw reads.
        if (faceResult.faceCount <= 0 && !CameraConfig.getInstance().isBeautifyWithoutFace()) {
            bypassMode = 1;
        } else {
            bypassMode = 0;
        }
        return faceInfos;
    }

    @Override
    public boolean isEnabled() {
        // A strength of 0 or below disables the filter whatever the base state.
        return strength > 0.0f && super.isEnabled();
    }

    /**
     * Stores the value as given, on the 0..1 scale, without the percentage conversion of
     * setStrength.
     */
    public void setStrength2(float strength) {
        this.strength = strength;
    }

    @Override
    public void setStrength(int n) {
        // Maps 0..100 to 0..1, so 80 gives 0.8; the value is not clamped.
        this.strength = n / 100f;
    }

    @Override
    public String  getId() {
        return String.valueOf(filterId);
    }

    @Override
    public int getType() {
        return filterType;
    }
}
