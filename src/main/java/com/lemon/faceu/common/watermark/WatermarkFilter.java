/*
 * Draws a watermark image over each frame on the GPU, where the fragment shader blends a second
 * texture inside a rectangle given by a centre and a size in texture coordinates. onInit looks up
 * the uniform locations. onOutputSizeChanged picks the watermark bitmap, scales and rotates it for
 * the output size and orientation, and uploads it. onDrawArraysPre binds that texture and sends
 * the rectangle before each draw, and onDestroy frees the texture. A size change has to happen
 * before drawing, or the bound texture id is still -1.
 */
package com.lemon.faceu.common.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.DisplayMetrics;

import com.lemon.faceu.common.config.FileConfig;
import com.lemon.faceu.common.image.BitmapLoader;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;
import com.draletro.beauty.resources.Resources;

public class WatermarkFilter extends BaseFaceFilter {

    private String watermarkName;
    /**
     * -1 means no texture is held, and deleteTexture skips it.
     */
    private int watermarkTexture = -1;
    private int watermarkTextureLocation;
    /**
     * Orientation index 0–3; it selects the rotation and which edges the offsets are measured
     * from.
     */
    private int orientation = 0;
    /**
     * Watermark width and height as fractions of the output width and height.
     */
    private PointF watermarkSize = new PointF(1, 1);
    /**
     * Watermark centre in texture coordinates, sent to the shader as target.
     */
    private PointF watermarkCenter = new PointF(0.5f, 0.5f);

    private int resizeLocation;
    private int targetLocation;
    private boolean showWaterMark = true;
    private int showWaterMarkLocation;
    private Bitmap watermarkBitmap;
    private boolean needFlip;
    private Point position;
    private DisplayMetrics displayMetrics;

    public WatermarkFilter(String name, int rotation) {
        super(VertexShader, FragmentShader);
        watermarkName = name;
        orientation = rotation;
    }

    @Override
    public void onInit() {
        super.onInit();
        watermarkTextureLocation = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        resizeLocation = GLES20.glGetUniformLocation(programId, "resize");
        targetLocation = GLES20.glGetUniformLocation(programId, "target");
        showWaterMarkLocation = GLES20.glGetUniformLocation(programId, "showWaterMark");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        // Zero or negative sizes leave the previous texture and rectangle as they were, and also
        // avoid dividing by them below.
        if (width <= 0 || height <= 0)
            return;

        // Source order: a preset bitmap, then the bundled resource for "default", nothing for
        // "empty", otherwise a file of that name from the base directory.
        Bitmap watermarkMap = null;
        if (watermarkBitmap != null) {
            watermarkMap = watermarkBitmap;
        }
        else if ("default".equals(watermarkName)) {
            watermarkMap = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), Resources.DrawableIds.water_mark);
        }
        else if ("empty".equals(watermarkName)) {
            // no watermark
        }
        else
            watermarkMap = BitmapLoader.loadBitmap(FileConfig.getBaseDir(), watermarkName);

        if (watermarkMap != null) {
            float watermarkPosX, watermarkPosY;
            int maxWidth, maxheight;
            if (position == null) {

                // Scales against a 750-pixel-wide reference. At 1080 wide the ratio is 1.44 and
                // the margin 28.8 px, and a 200x50 watermark becomes 288x72 (height by integer
                // division).
                float ratio = outputWidth / 750.0f;
                float offsetX = 20.0f * ratio;
                float offsetY = 20.0f * ratio;

                maxWidth = (int) (ratio * watermarkMap.getWidth());
                maxheight = (maxWidth * watermarkMap.getHeight()) / watermarkMap.getWidth();

                // Orientations 0 and 2 rotate the bitmap a quarter turn, so width and height swap.
                // At 1080x1920 the 288x72 mark covers 72/1080 by 288/1920 of the frame, while
                // orientations 1 and 3 give 288/1080 by 72/1920.
                if (1 != orientation && 3 != orientation) {
                    watermarkSize.x =  maxheight * 1.0f / outputWidth;
                    watermarkSize.y = maxWidth * 1.0f / outputHeight;
                }
                else {
                    watermarkSize.x =  maxWidth * 1.0f / outputWidth;
                    watermarkSize.y = maxheight * 1.0f / outputHeight;
                }

                // needFlip measures the margin from the opposite corner and subtracts the
                // watermark size so the mark stays inside the frame.
                if (needFlip) {
                    watermarkPosX = 1.0f - offsetX * 1.0f / outputWidth 	 - watermarkSize.x;
                    watermarkPosY = 1.0f - offsetY * 1.0f / outputHeight - watermarkSize.y;
                }
                else {
                    watermarkPosX = offsetX * 1.0f / outputWidth;
                    watermarkPosY = offsetY * 1.0f / outputHeight;
                }
            }
            else {
                // A set position is in display pixels. x becomes a fraction of display width, and
                // y, counted from the top, becomes the fraction from the bottom edge to the mark's
                // lower edge, using the unscaled bitmap height.
                float ratio = (float) outputWidth / displayMetrics.widthPixels;
                watermarkPosX = (float) position.x / displayMetrics.widthPixels;
                watermarkPosY = 1.0f - (float)(position.y + watermarkMap.getHeight()) / displayMetrics.heightPixels;

                maxWidth = (int) (ratio * watermarkMap.getWidth());
                maxheight = (maxWidth * watermarkMap.getHeight()) / watermarkMap.getWidth();

                if (1 != orientation && 3 != orientation) {
                    watermarkSize.x =  maxheight * 1.0f / outputWidth;
                    watermarkSize.y = maxWidth * 1.0f / outputHeight;
                }
                else {
                    watermarkSize.x =  maxWidth * 1.0f / outputWidth;
                    watermarkSize.y = maxheight * 1.0f / outputHeight;
                }
            }

            // The scale brings the bitmap to maxWidth x maxheight before rotation, so the texture
            // already has its on-screen pixel size.
            Matrix matrix = new Matrix();
            float sx = (float) maxWidth / watermarkMap.getWidth();
            float sy = (float) maxheight / watermarkMap.getHeight();
            matrix.setScale(sx, sy);

            // Each orientation measures the offsets from a different pair of edges and rotates by
            // a matching multiple of 90 degrees. Any other value keeps the previous centre and
            // applies no rotation.
            switch (orientation) {
                case 0:
                    watermarkCenter.x = watermarkPosX + watermarkSize.x / 2.0f;
                    watermarkCenter.y = 1.0f - watermarkSize.y / 2.0f - watermarkPosY;
                    matrix.postRotate(-270);
                    break;
                case 1:
                    watermarkCenter.x = watermarkPosX + watermarkSize.x / 2.0f;
                    watermarkCenter.y = watermarkPosY + watermarkSize.y / 2.0f;
                    matrix.postRotate(0);
                    break;
                case 2:
                    watermarkCenter.x = 1.0f - watermarkSize.x / 2.0f - watermarkPosX;
                    watermarkCenter.y = watermarkPosY + watermarkSize.y / 2.0f;
                    matrix.postRotate(-90);
                    break;
                case 3:
                    watermarkCenter.x = 1.0f - watermarkSize.x / 2.0f - watermarkPosX;
                    watermarkCenter.y = 1.0f - watermarkSize.y / 2.0f - watermarkPosY;
                    matrix.postRotate(-180);
                    break;
            }

            // Applies the scale and rotation with filtering into a new bitmap, which is released
            // right after upload.
            Bitmap bitmap = Bitmap.createBitmap(watermarkMap, 0, 0, watermarkMap.getWidth(), watermarkMap.getHeight(),
                    matrix, true);

            // The current id is passed in and the returned id kept, so the field onDestroy frees
            // always holds the latest texture.
            watermarkTexture = FrameBufferUtil.loadTexture(bitmap, watermarkTexture, false);
            bitmap.recycle();
        }
        else {
            // With no watermark bitmap, the base class's placeholder image is uploaded so the
            // second sampler still has a texture bound.
            watermarkTexture = FrameBufferUtil.loadTexture(placeholderImage, watermarkTexture, false);
        }
    }

    @Override
    protected void onDrawArraysPre(int programHandle) {
        super.onDrawArraysPre(programHandle);
        // Runs before each draw, after the base class state, to bind the watermark and send size,
        // centre and the show flag.
        bindWatermarkTexture(watermarkTextureLocation, watermarkTexture);
        setPoint(resizeLocation, watermarkSize);
        setPoint(targetLocation, watermarkCenter);
        setInteger(showWaterMarkLocation, showWaterMark ? 1 : 0);
    }

    /** The watermark this filter draws: "default", "empty" or a file name under the base dir. */
    public String getWatermarkName() {
        return watermarkName;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting to -1 keeps a second onDestroy from deleting the id again.
        deleteTexture(watermarkTexture);
        watermarkTexture = -1;
    }

    private static final String VertexShader =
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

    /**
     * Pixels inside the rectangle of half-size resize/2 around target sample the watermark with y
     * flipped. They scale its alpha by 0.8 and blend it over the frame colour, and all other
     * pixels pass through.
     */
    private static final String FragmentShader =
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "\n" +
            "uniform vec2 resize;\n" +
            "uniform vec2 target;\n" +
            "uniform int needFlip;\n" +
            "uniform int showWaterMark;\n" +
            "\n" +
            "vec4 blendNormal(vec4 c1, vec4 c2) {\n" +
            "    vec4 outputColor;\n" +
            "    outputColor.r = c1.r + c2.r * c2.a * (1.0 - c1.a);\n" +
            "    outputColor.g = c1.g + c2.g * c2.a * (1.0 - c1.a);\n" +
            "    outputColor.b = c1.b + c2.b * c2.a * (1.0 - c1.a);\n" +
            "    outputColor.a = c1.a + c2.a * (1.0 - c1.a);\n" +
            "    return outputColor;\n" +
            "}\n" +
            "\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture,textureCoordinate);\n" +
            "    if (showWaterMark > 0 && textureCoordinate.x <= (target.x + resize.x * 0.5) && textureCoordinate.x > (target.x - resize.x * 0.5) &&\n"   +
            "        textureCoordinate.y <= (target.y + resize.y * 0.5) && textureCoordinate.y > (target.y - resize.y * 0.5)) {\n" +
            "        float x_coord = (textureCoordinate.x - target.x + resize.x * 0.5) / resize.x;\n" +
            "        float y_coord = 1.0 - (textureCoordinate.y - target.y + resize.y * 0.5) / resize.y;\n" +
            "        vec2 coordUse = vec2( x_coord, y_coord);\n" +
            "        vec4 pickSample = texture2D(inputImageTexture2, coordUse);\n" +
            "        pickSample.a = pickSample.a * 0.8;\n" +
            "        gl_FragColor = blendNormal(pickSample, gl_FragColor);\n" +
            "   }\n" +
            "}\n";


    void deleteTexture(int texture) {
        if (-1 != texture)
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    void bindWatermarkTexture(int location, int texture) {
        // The sampler uniform receives the unit number 3, not the texture id.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(location, 3);
    }
}
