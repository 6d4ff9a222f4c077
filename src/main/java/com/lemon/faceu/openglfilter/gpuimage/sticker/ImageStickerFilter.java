/*
 * Draws one frame of an image sequence as a centred rectangle over the camera picture. Draw-time
 * order matters: the parent's pre-draw step picks a frame through the frameIndexAt override and
 * uploads it to stickerTextureId. This class's pre-draw step then places the rectangle and binds
 * that texture. The shader returns the camera pixel outside the rectangle, or when faceCnt is 0.
 * Otherwise it lays the sticker over the pixel.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;

/**
 * The "D" sticker: a full-width image animation. It plays the frames listed in frameIndices (or
 * startFrame..endFrame when none are listed) at frameRate frames per second, loopCount times
 * (0 = for ever), scaled to item.width / scaleWidth of the output width and centred.
 */
public class ImageStickerFilter extends StickerFilter {
    private static final String VERTEX_SHADER = NO_FILTER_VERTEX_SHADER;
    /**
     * The blend adds overlay colour to base colour weighted by 1 - overlay alpha, so overlay
     * colour is treated as already multiplied by its alpha; output alpha is always 1.
     */
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform lowp int faceCnt;\n" +
            "uniform highp vec2 leftTop;\n" +
            "uniform highp vec2 rightBottom;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    if (faceCnt == 0 || textureCoordinate.x < leftTop.x || textureCoordinate.y < leftTop.y\n" +
            "            || textureCoordinate.x > rightBottom.x || textureCoordinate.y > rightBottom.y) {\n" +
            "        gl_FragColor = base;\n" +
            "        return;\n" +
            "    }\n" +
            "    highp vec2 uv = (textureCoordinate - leftTop) / (rightBottom - leftTop);\n" +
            "    lowp vec4 overlay = texture2D(inputImageTexture2, uv);\n" +
            "    gl_FragColor = vec4(overlay.rgb + base.rgb * (1.0 - overlay.a), 1.0);\n" +
            "}";

    private final ImageStickerItem params;
    private int blendTextureLocation;
    private int faceCountLocation;
    private int leftTopLocation;
    private int rightBottomLocation;

    public ImageStickerFilter(String path, ImageStickerItem item) {
        super(item, path, VERTEX_SHADER, FRAGMENT_SHADER);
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
    public int frameIndexAt(long elapsedMs) {
        // Listed frame indices win over the startFrame..endFrame range; an empty or null array
        // falls back to the range.
        int[] sequence = params.frameIndices;
        int count = sequence != null && sequence.length > 0 ? sequence.length
                : Math.max(0, params.endFrame - params.startFrame + 1);
        // With no usable sequence or no frame files, timing falls back to the parent's item.layer
        // milliseconds per frame.
        if (count == 0 || getFrameCount() == 0) {
            return super.frameIndexAt(elapsedMs);
        }
        // Example: frameRate 10, elapsedMs 1250 gives step 12; with startFrame 2 and endFrame 6
        // (count 5) and loopCount 3, 12 < 15 so position 2 and frame 4 are chosen.
        long step = elapsedMs * Math.max(1, params.frameRate) / 1000;
        if (params.loopCount > 0 && step >= (long) count * params.loopCount) {
            return -1;
        }
        int position = (int) (step % count);
        int frame = sequence != null && sequence.length > 0 ? sequence[position] : params.startFrame + position;
        // Clamps into 0..getFrameCount() - 1 so a listed index past the files never reaches the
        // file list.
        return Math.min(Math.max(frame, 0), getFrameCount() - 1);
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        // Must run first: the parent's pre-draw step updates stickerTextureId, which the check
        // below reads.
        super.onDrawArraysPre(textureId);
        // Sticker width as a share of output width, at most 1; scaleWidth 0 or less means full
        // width.
        float width = params.scaleWidth > 0 ? Math.min(1f, params.width * 1f / params.scaleWidth) : 1f;
        // Height keeps the image aspect on screen: scaleWidth 720, width 360, height 240, output
        // 720x1280 gives width 0.5 and height 0.5*720*240/360/1280 = 0.1875, so the rectangle
        // spans 0.25..0.75 by 0.40625..0.59375.
        float height = params.width > 0 && outputHeight > 0
                ? width * outputWidth * params.height / (float) params.width / outputHeight : 1f;
        setFloatVec2(leftTopLocation, new float[]{(1f - width) / 2f, (1f - height) / 2f});
        setFloatVec2(rightBottomLocation, new float[]{(1f + width) / 2f, (1f + height) / 2f});
        // No frame (none loaded yet, decode failed or animation ended) sets faceCnt to 0, which
        // makes the shader pass the camera picture through unchanged.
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
