/*
 * A full-screen copy pass that, when value is nonzero, writes every pixel with alpha 1.0; with
 * value 0 the source alpha passes through. It draws only after setEnabled(true), and only while
 * the base class also reports it enabled. value reaches the shader's opaque uniform on every draw,
 * once onInit has found that uniform.
 */
package com.lemon.faceu.openglfilter.gpuimage.config;

import android.opengl.GLES20;

/**
 * The compatibility background pass (CompatConfig.backgroundCompat): on devices whose drivers
 * leave the frame's alpha undefined it copies the frame and, with a value other than 0, writes it
 * fully opaque.
 */
public class SpecialFilter extends BaseFaceFilter {
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform int opaque;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     gl_FragColor = opaque != 0 ? vec4(color.rgb, 1.0) : color;\n" +
            "}";

    private boolean enabled;
    private int value;
    /**
     * Stays -1 until onInit, and after it when the compiled program has no active opaque uniform.
     * In that case the shader's default of 0 applies.
     */
    private int opaqueLocation = -1;

    public SpecialFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public void onInit() {
        super.onInit();
        opaqueLocation = GLES20.glGetUniformLocation(programId, "opaque");
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        super.onDrawArraysPre(textureId);
        if (opaqueLocation != -1) {
            // Any nonzero value, for example 1, selects vec4(color.rgb, 1.0); 0 keeps the sampled
            // color as it is.
            setInteger(opaqueLocation, value);
        }
    }

    @Override
    public boolean isEnabled() {
        // Both this filter's own flag and the base state must be on.
        return enabled && super.isEnabled();
    }
}
