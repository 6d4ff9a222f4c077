/*
 * Draws a sticker as a full-width band along one horizontal edge of the frame, with the band
 * height taken from the sticker's pixel aspect and the output size. onInit looks up the uniforms.
 * onDrawArraysPre uploads the band as leftTop and rightBottom each frame and binds the sticker
 * texture. The fragment shader composites the sticker inside the band and passes the frame through
 * elsewhere. The item's flipped flag moves the band from the low-y edge to the high-y edge of
 * texture space.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;

public class FlipStickerFilter extends StickerFilter {

    /**
     * Item read every frame for its pixel size and flipped flag.
     */
    FlipStickerItem params;
    int blendTextureLocation;
    int faceCountLocation;
    int leftTopLocation;
    int rightBottomLocation;

    private static final String VERTEX_SHADER = "" +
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

    private static final String ADVANCED_BLEND_FILTER_START = "" +
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform int faceCnt;\n" +
            "uniform vec2 leftTop;\n" +
            "uniform vec2 rightBottom;\n" +
            "\n";

    private static final String ADVANCED_BLEND_FILTER_METHOD = "" +
            "vec4 blendNormal(vec4 c1, vec4 c2) {\n" +
            "    vec4 outputColor;\n" +
            "    outputColor.r = c1.r + c2.r * c2.a * (1.0 - c1.a);\n" +
            "    outputColor.g = c1.g + c2.g * c2.a * (1.0 - c1.a);\n" +
            "    outputColor.b = c1.b + c2.b * c2.a * (1.0 - c1.a);\n" +
            "    outputColor.a = c1.a + c2.a * (1.0 - c1.a);\n" +
            "    return outputColor;\n" +
            "}\n";

    /**
     * Inside the band the fragment is rescaled to 0..1 and y is inverted before sampling; outside
     * the band, or with faceCnt below 1, the frame colour is kept.
     */
    private static final String ADVANCED_BLEND_FILTER_MAIN_METHOD = "" +
            "\n" +
            "void main() {\n" +
            "    vec4 c2 = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    if (faceCnt < 1) {\n" +
            "        gl_FragColor = c2;\n" +
            "        return;\n" +
            "    }" +
            "    if (textureCoordinate.x <= rightBottom.x && textureCoordinate.x >= leftTop.x &&\n" +
            "        textureCoordinate.y <= rightBottom.y && textureCoordinate.y >= leftTop.y) {\n" +
            "        float x_coord = (textureCoordinate.x - leftTop.x) / (rightBottom.x - leftTop.x);\n" +
            "        float y_coord = (textureCoordinate.y - leftTop.y) / (rightBottom.y - leftTop.y);\n" +
            "        vec2 coordUse = vec2(x_coord, 1.0 - y_coord);\n" +
            "        vec4 c1 = texture2D(inputImageTexture2, coordUse);\n" +
            "        gl_FragColor = blendNormal(c1, c2);\n" +
            "    } else {\n" +
            "        gl_FragColor = c2;\n" +
            "    }\n" +
            "}";

    public FlipStickerFilter(String path, FlipStickerItem item) {
        super(item, path, VERTEX_SHADER,
                ADVANCED_BLEND_FILTER_START + ADVANCED_BLEND_FILTER_METHOD + ADVANCED_BLEND_FILTER_MAIN_METHOD);
        this.params = item;
    }

    @Override
    public void onInit() {
        super.onInit();
        blendTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        faceCountLocation = GLES20.glGetUniformLocation(programId, "faceCnt");
        leftTopLocation = GLES20.glGetUniformLocation(programId, "leftTop");
        rightBottomLocation = GLES20.glGetUniformLocation(programId, "rightBottom");
    }

    @Override
    public boolean isEnabled() {
        // Always enabled; no aspect-ratio hiding is applied here.
        return true;
    }

    @Override
    protected void onDrawArraysPre(int hashCode) {
        super.onDrawArraysPre(hashCode);
        // Band height in texture units that keeps the sticker's aspect at full output width;
        // example: a 720x360 sticker on 720x1280 output gives 720*360/720/1280 = 0.28125, i.e. 360
        // pixels.
        float height = outputWidth * params.height * 1.0F / params.width / outputHeight;
        // When flipped, the band covers y from 1-height to 1; otherwise it covers 0 to height. A
        // height above 1 makes the band run past the edge.
        if (params.flipped) {
            setFloatVec2(leftTopLocation, new float[]{0f, 1.0f - height});
            setFloatVec2(rightBottomLocation, new float[]{1.0f, 1.0f});
        } else {
            setFloatVec2(leftTopLocation, new float[]{0f, 0.0f});
            setFloatVec2(rightBottomLocation, new float[]{1.0f, height});
        }

        // A missing texture (-1) sets faceCnt to 0, so every fragment keeps the frame colour;
        // otherwise texture unit 3 carries the sticker.
        if (-1 != stickerTextureId) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            FrameBufferUtil.bindTexture(GLES20.GL_TEXTURE_2D, stickerTextureId);
            GLES20.glUniform1i(blendTextureLocation, 3);
            GLES20.glUniform1i(faceCountLocation, 1);
        } else {
            GLES20.glUniform1i(faceCountLocation, 0);
        }
    }
}
