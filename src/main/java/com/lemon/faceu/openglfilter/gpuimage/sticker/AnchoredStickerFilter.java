/*
 * Overlays a sticker texture on the input frame inside an axis-aligned rectangle whose size and
 * position come from a FaceStickerItem and the current output size. onInit looks up the shader
 * uniforms. onOutputSizeChanged decides from the output aspect ratio whether isEnabled reports the
 * filter as off. onDrawArraysPre recomputes the rectangle every frame and uploads it as leftTop
 * and rightBottom, using computeOffsets to place it relative to 0, 0.5 or 1 on each axis. The
 * fragment shader composites the sticker inside that rectangle and passes the frame through
 * everywhere else.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;
import com.lemon.faceu.sdk.utils.StringUtils;

public class AnchoredStickerFilter extends StickerFilter {

    /**
     * Item read on every size change and every frame for its size, modes, pivots, offsets and
     * hidden ratio tags.
     */
    private FaceStickerItem params;

    /**
     * Uniform locations filled by onInit and written by onDrawArraysPre on each frame.
     */
    private int blendTextureLocation;
    private int faceCountLocation;
    private int leftTopLocation;
    private int rightBottomLocation;
    // set when the output aspect ratio is in the hidden list
    private boolean mHidden;

    /**
     * Passes position and texture coordinate through unchanged, so the fragment shader's rectangle
     * test works in the input texture's 0..1 space.
     */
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
            "uniform int flipSticker;\n" +
            "uniform vec2 leftTop;\n" +
            "uniform vec2 rightBottom;\n" +
            "\n";

    /**
     * Composites sticker colour c1 over frame colour c2; c1's rgb is added without being scaled by
     * its own alpha, so the sticker colours are used as premultiplied.
     */
    private static final String ADVANCED_BLEND_FILTER_METHOD =
            "vec4 blendNormal(vec4 c1, vec4 c2) {\n" +
                    "    vec4 outputColor;\n" +
                    "    outputColor.r = c1.r + c2.r * c2.a * (1.0 - c1.a);\n" +
                    "    outputColor.g = c1.g + c2.g * c2.a * (1.0 - c1.a);\n" +
                    "    outputColor.b = c1.b + c2.b * c2.a * (1.0 - c1.a);\n" +
                    "    outputColor.a = c1.a + c2.a * (1.0 - c1.a);\n" +
                    "    return outputColor;\n" +
                    "}\n";

    /**
     * Inside the rectangle the fragment is rescaled to 0..1 across it and y is inverted before
     * sampling, so a fragment exactly at leftTop samples sticker coordinate (0, 1).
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
            "        vec2 coordUse;\n" +
            "            coordUse = vec2(x_coord, 1.0 - y_coord);\n" +
            "        vec4 c1 = texture2D(inputImageTexture2, coordUse);\n" +
            "        gl_FragColor = blendNormal(c1, c2);\n" +
            "    } else {\n" +
            "        gl_FragColor = c2;\n" +
            "    }\n" +
            "}";

    /**
     * The fragment source is joined as header, blend function, then main, because GLSL needs the
     * uniforms and blendNormal declared before main uses them.
     */
    public AnchoredStickerFilter(String path, FaceStickerItem item) {
        super(item, path,
                VERTEX_SHADER,
                ADVANCED_BLEND_FILTER_START + ADVANCED_BLEND_FILTER_METHOD + ADVANCED_BLEND_FILTER_MAIN_METHOD);
        this.params = item;
    }

    @Override
    public void onInit() {
        super.onInit();
        // These locations are queried against programId as it stands after super.onInit.
        blendTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        faceCountLocation = GLES20.glGetUniformLocation(programId, "faceCnt");
        leftTopLocation = GLES20.glGetUniformLocation(programId, "leftTop");
        rightBottomLocation = GLES20.glGetUniformLocation(programId, "rightBottom");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The ratio tags are checked only on a valid size; each check starts from visible.
        if (StringUtils.isCollectionEmpty(params.hiddenRatios) || 0 == width || 0 == height) {
            return;
        }
        // Example: 720x1280 gives 0.5625, which falls in the second band and yields "F169";
        // 1080x1080 gives 1.0 and "F11".
        float scale = width * 1.0F / height;
        String ratio = "";
        if (scale < 0.51F) {
            ratio = "F199";
        } else if (scale < 0.65F) {
            ratio = "F169";
        } else if (scale < 0.875F) {
            ratio = "F43";
        } else {
            ratio = "F11";
        }
        mHidden = false;
        // Exact string match against the list; one hit is enough to hide.
        for (String test : params.hiddenRatios) {
            if (ratio.equals(test)) {
                mHidden = true;
                break;
            }
        }
    }

    @Override
    public boolean isEnabled() {
        // The hidden state only changes on an onOutputSizeChanged call with nonzero width and
        // height and a non-empty tag list.
        return !mHidden;
    }

    @Override
    protected void onDrawArraysPre(int hashCode) {
        super.onDrawArraysPre(hashCode);
        // calculate anchor offsets in uv coordinate
        float width, height;
        // Local copies, so mode 7 can zero a pivot for this frame without changing the item.
        float pivotX = params.pivotX, pivotY = params.pivotY;
        // Mode 7 stretches along one axis to the full output, with the other axis kept in the
        // sticker's aspect ratio; the matching pivot is forced to 0 for this pass.
        if (params.verticalMode == 7 || params.horizontalMode == 7) {
            if (params.verticalMode == 7 && params.horizontalMode != 7) {
                // Example: a 200x400 sticker on 720x1280 output gives width = 1280*200/400/720 ≈
                // 0.889, i.e. 640 of 720 pixels at full height.
                width = outputHeight * params.width * 1.0F / params.height / outputWidth;
                height = 1.0F;
                pivotY = 0;
            } else if (params.verticalMode != 7) {
                // Example: a 400x200 sticker on 720x1280 output gives height = 720*200/400/1280 =
                // 0.28125, i.e. 360 of 1280 pixels at full width.
                height = outputWidth * params.height * 1.0F / params.width / outputHeight;
                width = 1.0F;
                pivotX = 0;
            } else {
                // With both axes in mode 7 the sticker covers the whole output, and both item
                // pivots are kept.
                height = 1.0F;
                width = 1.0F;
            }
        } else {
            if (params.scaleMode == 1) {
                // scale gives the width
                width = params.scale;
                // Example: scale 0.4 with a 200x100 sticker gives height 0.2; each value is a
                // fraction of its own output axis.
                height = width * params.height * 1.0F / params.width;
            } else if (params.scaleMode == 2){
                // scale gives the height
                height = params.scale;
                width = height * params.width * 1.0F / params.height;
            } else {
                // scale by source size
                height = params.height * 1.0F / outputHeight;
                width = params.width * 1.0F / outputWidth;
            }
        }
        // offsets below 1 are fractions of the output, larger ones are pixels
        float actualOffsetX = (Math.abs(params.offsetX) < 1.0F) ? params.offsetX : (params.offsetX * 1.0F / outputWidth);
        // Subtracting pivot times size places the pivot point rather than the corner; with pivotX
        // 0.5 and width 0.4 the shift is -0.2 before the offset is added.
        float offsetX = -pivotX * width + actualOffsetX;
        float offsetY = -pivotY * height +
                ((Math.abs(params.offsetY) < 1.0F) ? params.offsetY : (params.offsetY * 1.0F / outputHeight));

        // The result comes back as {x, y}, although the arguments are passed y first to match the
        // parameter order.
        float[] anchoredOffsets = computeOffsets(offsetY, offsetX);

        // Both corners are measured back from 1, so a larger anchor offset moves the rectangle
        // toward 0, and rightBottom minus leftTop equals width and height exactly.
        setFloatVec2(leftTopLocation, new float[]{1.0f - width - anchoredOffsets[0], 1.0f - height - anchoredOffsets[1]});
        setFloatVec2(rightBottomLocation, new float[]{1.0f - anchoredOffsets[0], 1.0f - anchoredOffsets[1]});

        // With no sticker texture (-1), faceCnt is set to 0 and the shader returns the frame
        // unchanged; otherwise the sticker is bound to unit 3 and the sampler is pointed at that
        // same unit.
        if (-1 != stickerTextureId) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            FrameBufferUtil.bindTexture(GLES20.GL_TEXTURE_2D, stickerTextureId);
            GLES20.glUniform1i(blendTextureLocation, 3);
            GLES20.glUniform1i(faceCountLocation, 1);
        } else {
            GLES20.glUniform1i(faceCountLocation, 0);
        }
    }

    /**
     * The x base is 1.0 for horizontalMode 2, 0.5 for mode 3 and 0 for any other mode; the y base
     * is 1.0 for verticalMode 5, 0.5 for mode 6 and 0 otherwise. The pivot-and-offset shift is
     * added to each base. Trace: horizontalMode 3, width 0.4, pivotX 0.5 and no offset give 0.3,
     * so the rectangle spans 0.3 to 0.7, centred on 0.5; mode 2 would centre it on 0 and other
     * modes on 1.
     */
    private float[] computeOffsets(float offsetY, float offsetX) {
        float anchorOffsets[] = new float[2];
        if (params.horizontalMode == 2) {
            anchorOffsets[0] = 1.0f + offsetX;
            if (params.verticalMode == 5) {
                anchorOffsets[1] = 1.0f + offsetY;
            } else if (params.verticalMode == 6) {
                anchorOffsets[1] = 0.5f + offsetY;
            } else {
                anchorOffsets[1] = offsetY;
            }
        } else if (params.horizontalMode == 3) {
            anchorOffsets[0] = 0.5f + offsetX;
            if (params.verticalMode == 5) {
                anchorOffsets[1] = 1.0f + offsetY;
            } else if (params.verticalMode == 6) {
                anchorOffsets[1] = 0.5f + offsetY;
            } else {
                anchorOffsets[1] = offsetY;
            }
        } else {
            anchorOffsets[0] = offsetX;
            if (params.verticalMode == 5) {
                anchorOffsets[1] = 1.0f + offsetY;
            } else if (params.verticalMode == 6) {
                anchorOffsets[1] = 0.5f + offsetY;
            } else {
                anchorOffsets[1] = offsetY;
            }
        }
        return anchorOffsets;
    }
}
