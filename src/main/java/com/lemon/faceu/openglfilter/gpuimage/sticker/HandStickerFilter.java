/*
 * Draws a textured quad over each detected hand when the frame's gesture result matches the item's
 * type, sized from the hand rectangle and placed by the item's anchors, pivot and offsets.
 * onOutputSizeChanged builds an orthographic projection spanning -aspect..aspect by -1..1 and
 * records the aspect and half height. computeHandQuad uses these to convert hand-rectangle pixels
 * into that space. For each hand, onDrawHands calls computeHandQuad to fill the shared vertex
 * buffer and mvpMatrix, then drawQuad to issue a blended triangle strip.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class HandStickerFilter extends StickerFilter {
    private HandStickerItem params;

    private int mvpMatrixLocation;
    private float[] modelMatrix;
    private float[] viewMatrix;
    private float[] projectionMatrix;
    private float[] mvpMatrix;
    /**
     * Four xyz vertices in strip order (lower-left, lower-right, upper-left, upper-right),
     * rewritten for every hand.
     */
    private float[] quadCoords;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    /**
     * These stay at 0 and 1 until an output size with nonzero height arrives; computeHandQuad
     * divides by halfHeight.
     */
    private float aspectRatio = 0;
    private float halfHeight = 1.0F;

    private static final float[] IDENTITY_MATRIX =
            {1.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 1.0f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f};

    public HandStickerFilter(String path, HandStickerItem item) {
        super(item, path,
                "" +
                        "precision mediump float;" +
                        "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "uniform mat4 mvpMatrix; \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = mvpMatrix * position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                "" +
                        "precision mediump float;\n" +
                        "varying vec2 textureCoordinate;\n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "void main() {\n" +
                        "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "}\n");
        this.params = item;

        modelMatrix = new float[16];
        projectionMatrix = new float[16];
        viewMatrix = new float[16];
        mvpMatrix = new float[16];
        quadCoords = new float[12];
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);

        // 4 vertices x 3 floats x 4 bytes = 48 bytes, direct and in native order so GL can read it
        // from client memory.
        vertexBuffer = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.position(0);
        texCoordBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // t is 1 on the two lower vertices and 0 on the two upper ones, so texture t=0 maps to the
        // quad's higher y.
        texCoordBuffer.put(new float[]{0, 1, 1, 1, 0, 0, 1, 0});
        texCoordBuffer.position(0);
    }


    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.setIdentityM(projectionMatrix, 0);
        float ratio = 1.0F;
        // With height 0 the projection falls back to a ratio of 1, while aspectRatio and
        // halfHeight keep their previous values.
        if (0 != height) {
            ratio = 1.0F * width / height;
            aspectRatio = ratio;
            halfHeight = height / 2.0F;
        }
        // Eye at the origin looking along -z with near 1 and far 3, so quads drawn at z = -2 sit
        // inside the view volume.
        Matrix.orthoM(projectionMatrix, 0, -ratio, ratio, -1.0F, 1.0F, 1.0F, 3.0F);
        Matrix.setLookAtM(viewMatrix, 0, 0, 0, 0, 0, 0, -1, 0, 1, 0);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "mvpMatrix");
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    protected void onDrawArraysPre(int hashCode) {
        super.onDrawArraysPre(hashCode);
        // Uniform values persist in the program, and drawQuad leaves projection times view in
        // mvpMatrix; resetting to identity keeps the base pass's full-screen positions unscaled.
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, IDENTITY_MATRIX, 0);
    }

    @Override
    public void onDrawHands(int mask, FloatBuffer vertexBuffer, FloatBuffer textureVertices) {
        super.onDrawHands(mask, vertexBuffer, textureVertices);
        // Only types 10 to 15 can draw, each requiring its own gesture in faceResult; any other
        // type returns here on every frame.
        if (!((params.type == 10 && faceResult.hasGesture10())
                || (params.type == 14 && faceResult.hasGesture14())
                || (params.type == 13 && faceResult.hasGesture13())
                || (params.type == 15 && faceResult.hasGesture15())
                || (params.type == 11 && faceResult.hasGesture11())
                || (params.type == 12 && faceResult.hasGesture12())
        )) {
            return;
        }
        // Nothing is drawn without a loaded texture (-1); each hand is computed and drawn in turn
        // because the one vertex buffer and matrix are overwritten per hand.
        if (-1 != stickerTextureId) {
            for (int i = 0; i < faceResult.handCount; i++) {
                computeHandQuad(i);
                drawQuad();
            }
        }
    }

    private void computeHandQuad(int index) {
        Rect handRect = faceResult.hands[index].rect;
        int srcWidth = Math.abs(handRect.right - handRect.left);
        int srcHeight = Math.abs(handRect.top - handRect.bottom);
        // The sticker is scaled so that scaleWidth of its pixels spans the hand width; example: a
        // 200 px hand, scaleWidth 100 and a 150x300 sticker give calWidth 300 and calHeight 600.
        float calWidth = 1.0F * srcWidth / params.scaleWidth * params.width;
        float calHeight = calWidth * params.height / params.width;
        // The offsets are fractions of the hand's size, and the pivot term moves the quad centre
        // so that the pivot point lands on the anchor; pivot 0 puts the left edge there.
        float offsetX = srcWidth * params.offsetX + (0.5F - params.pivotX) * calWidth;
        float offsetY = srcHeight * params.offsetY + (0.5F - params.pivotY) * calHeight;
        float centerX;
        // Anchor strings other than the listed ones, including null, fall back to the rectangle's
        // centre.
        if ("left".equals(params.horizontalAnchor)) {
            centerX = handRect.left;
        } else if ("right".equals(params.horizontalAnchor)) {
            centerX = handRect.right;
        } else {
            centerX = (handRect.left + handRect.right) / 2.0F;
        }
        float centerY;
        if ("top".equals(params.verticalAnchor)) {
            centerY = handRect.top;
        } else if ("bottom".equals(params.verticalAnchor)) {
            centerY = handRect.bottom;
        } else {
            centerY = (handRect.top + handRect.bottom) / 2.0F;
        }
        centerY += offsetY;
        offsetX += centerX;

        // Dividing by half the output height gives units in which the output height spans 2,
        // matching the projection's -1..1 vertical range.
        offsetX = offsetX / halfHeight;
        centerY = centerY / halfHeight;
        calWidth = calWidth / halfHeight;
        calHeight = calHeight / halfHeight;

        // adjust center to gl coordinates
        offsetX = (offsetX - aspectRatio) * 1.0F;
        // Pixel y grows downward while GL y grows upward, hence the 1 minus; with x already
        // shifted by aspectRatio, a point at (360, 320) on 720x1280 output ends at (0, 0.5).
        centerY = (1.0F - centerY) * 1.0F;
        calWidth *= 1.0F;
        calHeight *= 1.0F;

        // Each quad spans calWidth by calHeight around (offsetX, centerY).
        quadCoords[0] = quadCoords[6] = offsetX - calWidth / 2.0F;
        quadCoords[3] = quadCoords[9] = offsetX + calWidth / 2.0F;
        quadCoords[1] = quadCoords[4] = centerY - calHeight / 2.0F;
        quadCoords[7] = quadCoords[10] = centerY + calHeight / 2.0F;
        // z = -2 lies between the near and far planes set in onOutputSizeChanged.
        quadCoords[2] = quadCoords[5] = quadCoords[8] = quadCoords[11] = -2.0F;

        // The position is reset to 0 so the attribute pointer reads from the first vertex.
        vertexBuffer.clear();
        vertexBuffer.put(quadCoords);
        vertexBuffer.position(0);

        // update mvpMatrix
        Matrix.setIdentityM(mvpMatrix, 0);
        // The quad is built directly in view space, so the matrix is projection times view.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
    }

    private void drawQuad() {
        // ONE and ONE_MINUS_SRC_ALPHA composite a premultiplied sticker over what is already in
        // the framebuffer.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(programId);
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(textureCoordinateAttribute);
        // This reads the field vertexBuffer filled by computeHandQuad, not the onDrawHands
        // parameter of the same name.
        GLES20.glVertexAttribPointer(positionAttribute, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glVertexAttribPointer(textureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), stickerTextureId);
        GLES20.glUniform1i(textureUniform, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(textureCoordinateAttribute);
        // Texture, program and blending are released afterwards so later passes do not inherit
        // them.
        GLES20.glBindTexture(getTextureTarget(), 0);
        GLES20.glUseProgram(0);

        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
