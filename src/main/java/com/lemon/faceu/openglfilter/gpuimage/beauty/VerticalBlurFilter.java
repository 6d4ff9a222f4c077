/*
 * Blurs a texture along y with a nine-tap filter that discounts neighbors whose color differs much
 * from the center, keeping edges while smoothing flat areas. In BeautyFilter it reads the
 * horizontal blur's output and produces the blur the final pass samples. The vertex shader places
 * nine sample coordinates verticalOffset apart around each pixel, and the fragment shader weights
 * them by fixed weights lowered by color distance. onOutputSizeChanged derives that step from
 * offsetScale and the height; onDrawArraysPre uploads it with normalizedFactor before each draw,
 * which uses the class's own quad.
 */
package com.lemon.faceu.openglfilter.gpuimage.beauty;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseGpuFilter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VerticalBlurFilter extends BaseGpuFilter {
    /**
     * Four x,y corners spanning -1..0 on both axes: the lower-left quarter of clip space rather
     * than the full -1..1 square.
     */
    public final static float vertexCoords[] = {
            -1.0f, -1.0f,
            0.0f, -1.0f,
            -1.0f, 0.0f,
            0.0f, 0.0f
    };

    /**
     * The step vector holds (0, verticalOffset), so sample i sits (i - 4) steps along y from the
     * pixel, with index 4 at the center.
     */
    private final static String beautyVertexShader =
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "\n" +
            "const int GAUSSIAN_NUM = 9;\n" +
            "\n" +
            "uniform float verticalOffset;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 gaussianCoordinates[GAUSSIAN_NUM];\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "     gl_Position = position;\n" +
            "     textureCoordinate = inputTextureCoordinate.xy;\n" +
            "\n" +
            "     int factor = 0;\n" +
            "     vec2 gaussianStep;\n" +
            "     vec2 horizontalStepOffset = vec2(0.0, verticalOffset);\n" +
            "     for (int i = 0; i < GAUSSIAN_NUM; i++)\n" +
            "     {\n" +
            "         factor = (i - ((GAUSSIAN_NUM - 1) / 2));\n" +
            "         gaussianStep = float(factor) * horizontalStepOffset;\n" +
            "         gaussianCoordinates[i] = inputTextureCoordinate.xy + gaussianStep;\n" +
            "     }\n" +
            "}";

    /**
     * The center weight is 0.18, and going out on each side the weights are 0.15, 0.12, 0.09 and
     * 0.05, summing to 1.0. Each outer weight is scaled by 1 - min(distance × normalizedFactor,
     * 1). A total below 0.4 keeps the center color; 0.4..0.5 blends toward the average, so 0.45
     * gives a half blend; 0.5 or more outputs the weighted sum divided by the total.
     */
    private final static String beautyFragmentShader =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "const lowp int GAUSSIAN_NUM = 9;\n" +
            "\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 gaussianCoordinates[GAUSSIAN_NUM];\n" +
            "\n" +
            "uniform mediump float normalizedFactor;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "     lowp vec4  midColor;\n" +
            "     lowp float sumWeight;\n" +
            "     lowp vec4  sumColor;\n" +
            "     lowp vec4  sampleColor;\n" +
            "     lowp float weigthFactor;\n" +
            "     lowp float weight;\n" +
            "\n" +
            "     midColor = texture2D(inputImageTexture, gaussianCoordinates[4]);\n" +
            "     sumWeight = 0.18;\n" +
            "     sumColor = midColor * 0.18;\n" +
            "\n" +
            "     sampleColor = texture2D(inputImageTexture, gaussianCoordinates[0]);\n" +
            "     weigthFactor = min(distance(midColor, sampleColor) * normalizedFactor, 1.0);\n" +
            "     weight = 0.05 * (1.0 - weigthFactor);\n" +
            "     sumWeight += weight;\n" +
            "     sumColor += sampleColor * weight;\n" +
            "\n" +
            "     sampleColor = texture2D(inputImageTexture, gaussianCoordinates[1]);\n" +
            "     weigthFactor = min(distance(midColor, sampleColor) * normalizedFactor, 1.0);\n" +
            "     weight = 0.09 * (1.0 - weigthFactor);\n" +
            "     sumWeight += weight;\n" +
            "     sumColor += sampleColor * weight;\n" +
            "\n" +
            "     sampleColor = texture2D(inputImageTexture, gaussianCoordinates[2]);\n" +
            "     weigthFactor = min(distance(midColor, sampleColor) * normalizedFactor, 1.0);\n" +
            "     weight = 0.12 * (1.0 - weigthFactor);\n" +
            "     sumWeight += weight;\n" +
            "     sumColor += sampleColor * weight;\n" +
            "\n" +
            "     sampleColor = texture2D(inputImageTexture, gaussianCoordinates[3]);\n" +
            "     weigthFactor = min(distance(midColor, sampleColor) * normalizedFactor, 1.0);\n" +
            "     weight = 0.15 * (1.0 - weigthFactor);\n" +
            "     sumWeight += weight;\n" +
            "     sumColor += sampleColor * weight;\n" +
            "\n" +
            "     sampleColor = texture2D(inputImageTexture, gaussianCoordinates[5]);\n" +
            "     weigthFactor = min(distance(midColor, sampleColor) * normalizedFactor, 1.0);\n" +
            "     weight = 0.15 * (1.0 - weigthFactor);\n" +
            "     sumWeight += weight;\n" +
            "     sumColor += sampleColor * weight;\n" +
            "\n" +
            "     sampleColor = texture2D(inputImageTexture, gaussianCoordinates[6]);\n" +
            "     weigthFactor = min(distance(midColor, sampleColor) * normalizedFactor, 1.0);\n" +
            "     weight = 0.12 * (1.0 - weigthFactor);\n" +
            "     sumWeight += weight;\n" +
            "     sumColor += sampleColor * weight;\n" +
            "\n" +
            "     sampleColor = texture2D(inputImageTexture, gaussianCoordinates[7]);\n" +
            "     weigthFactor = min(distance(midColor, sampleColor) * normalizedFactor, 1.0);\n" +
            "     weight = 0.09 * (1.0 - weigthFactor);\n" +
            "     sumWeight += weight;\n" +
            "     sumColor += sampleColor * weight;\n" +
            "\n" +
            "     sampleColor = texture2D(inputImageTexture, gaussianCoordinates[8]);\n" +
            "     weigthFactor = min(distance(midColor, sampleColor) * normalizedFactor, 1.0);\n" +
            "     weight = 0.05 * (1.0 - weigthFactor);\n" +
            "     sumWeight += weight;\n" +
            "     sumColor += sampleColor * weight;\n" +
            "\n" +
            "     if (sumWeight < 0.4)\n" +
            "     {\n" +
            "         gl_FragColor = midColor;\n" +
            "     }\n" +
            "     else if (sumWeight < 0.5)\n" +
            "     {\n" +
            "         gl_FragColor = mix(midColor, sumColor / sumWeight, (sumWeight - 0.4) / 0.1);\n" +
            "     }\n" +
            "     else\n" +
            "     {\n" +
            "         gl_FragColor = sumColor / sumWeight;\n" +
            "     }\n" +
            "}";

    /**
     * Each location stays -1 until onInit looks it up, and also when the program lacks that
     * uniform; uploads skip -1.
     */
    private int verticalOffsetLocation = -1;
    private int normalizedFactorLocation = -1;
    /**
     * Starting step in texture units, used only until onOutputSizeChanged replaces it with
     * offsetScale / height.
     */
    private float verticalOffset = 3.375f / 800;
    private float offsetScale = 2.7f;

    /** Sample spacing in pixels; takes effect at the next size change. */
    public void setOffsetScale(float offsetScale) {
        this.offsetScale = offsetScale;
    }
    /**
     * Direct, native-order copy of vertexCoords, 8 floats in 32 bytes, rewound to position 0 so
     * drawing reads from the first corner.
     */
    private final FloatBuffer vertexBuffer;

    /**
     * Uses the built-in shaders for both stages.
     */
    public VerticalBlurFilter() {
        this(beautyVertexShader, beautyFragmentShader);
    }


    public VerticalBlurFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(vertexCoords).position(0);
    }

    @Override
    public void onInit() {
        verticalOffsetLocation = GLES20.glGetUniformLocation(programId, "verticalOffset");
        normalizedFactorLocation = GLES20.glGetUniformLocation(programId, "normalizedFactor");
        super.onInit();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // BeautyFilter passes half its own height here, so a 640-high output gives 2.7 / 320 ≈
        // 0.0084. The taps then reach ±4 steps, about ±10.8 pixels of the 320-pixel height.
        verticalOffset = offsetScale * 1.0f / height;
    }

    @Override
    protected void onDrawArraysPre(int index) {
        super.onDrawArraysPre(index);

        if (verticalOffsetLocation != -1) {
            setFloat(verticalOffsetLocation, verticalOffset);
        }
        if (normalizedFactorLocation != -1) {
            // A neighbor's weight falls to zero once its RGBA distance from the center reaches 1 /
            // 2.746 ≈ 0.364.
            setFloat(normalizedFactorLocation, 2.746f);
        }
    }

    @Override
    public void onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // cubeBuffer is ignored; positions always come from vertexBuffer.
        super.onDrawFrame(textureId, vertexBuffer, textureBuffer);
    }
}
