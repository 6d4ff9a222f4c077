/*
 * Draws the input frame, then overlays every item image on every detected face with
 * premultiplied-alpha blending. The images are decoded when the filter is built and uploaded as
 * textures in onInit, which is on the GL thread. For each face and item, placeItem fills one
 * shared quad buffer with the item's corners mapped through a similarity built from two matched
 * points. The base draw is then rerun with the item's texture and that quad. onDestroy deletes the
 * textures.
 */
package com.lemon.faceu.openglfilter.gpuimage.layout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A layout effect (params type 5): draws the frame, then each item's image on every detected face.
 * The image is placed by the similarity (scale, turn, shift) that takes its first two points
 * (resFacePointsValue, in image pixels) onto the face points they are matched to
 * (resFacePointsKey).
 */
public class LayoutFilter extends BaseFaceFilter {
    /**
     * Texture corners are listed in the same order as the image corners in placeItem: top-left,
     * top-right, bottom-left, bottom-right.
     */
    private static final float[] IMAGE_TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final LayoutConfig config;
    private final Bitmap[] images;
    private int[] textures;
    /**
     * One quad holds 8 floats, 4 bytes each. It is rewritten for every item placement, so it must
     * be drawn before the next placeItem call.
     */
    private final FloatBuffer quadBuffer;
    private final FloatBuffer imageCoordBuffer;

    public LayoutFilter(String dirPath, LayoutConfig config) {
        this.config = config;
        int count = config.items == null ? 0 : config.items.size();
        images = new Bitmap[count];
        for (int i = 0; i < count; i++) {
            // A file that fails to decode leaves a null slot, and that item is skipped at draw
            // time.
            images[i] = BitmapFactory.decodeFile(dirPath + "/" + config.items.get(i).resName);
        }
        quadBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        imageCoordBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        imageCoordBuffer.put(IMAGE_TEXTURE_COORDS).position(0);
    }

    @Override
    public void onInit() {
        super.onInit();
        textures = new int[images.length];
        for (int i = 0; i < images.length; i++) {
            textures[i] = FrameBufferUtil.loadTexture(images[i], FrameBufferUtil.NO_TEXTURE, false);
        }
    }

    @Override
    public void onDrawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The frame is drawn first so the item images are blended on top of it.
        super.onDrawFrame(textureId, cubeBuffer, textureBuffer);
        // Nothing is overlaid before init or before the output size is known, because placeItem
        // divides by the output size.
        if (textures == null || outputWidth == 0 || outputHeight == 0) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // With source factor ONE, the item images are expected to be alpha-premultiplied.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (int face = 0; face < faceResult.faceCount; face++) {
            PointF[] points = faceResult.getFacePoints(face);
            if (points == null) {
                continue;
            }
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null && textures[i] != FrameBufferUtil.NO_TEXTURE
                        && placeItem(config.items.get(i), images[i], points)) {
                    // The base draw path is reused with the item texture and the newly filled
                    // quad.
                    super.onDrawFrame(textures[i], quadBuffer, imageCoordBuffer);
                }
            }
        }
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Fills the quad with the item's corners on this face, in GL coordinates; false when the item
     * has fewer than two matched points or they fall on one spot.
     */
    boolean placeItem(LayoutConfig.LayoutItemEntry item, Bitmap image, PointF[] facePoints) {
        if (item.resFacePointsKey == null || item.resFacePointsValue == null
                || item.resFacePointsKey.length < 2 || item.resFacePointsValue.length < 2) {
            return false;
        }
        int k0 = item.resFacePointsKey[0];
        int k1 = item.resFacePointsKey[1];
        // Face point indices outside the detected points make the item skip this face.
        if (k0 < 0 || k1 < 0 || k0 >= facePoints.length || k1 >= facePoints.length) {
            return false;
        }
        PointF r0 = item.resFacePointsValue[0];
        PointF r1 = item.resFacePointsValue[1];
        PointF f0 = facePoints[k0];
        PointF f1 = facePoints[k1];
        float rdx = r1.x - r0.x;
        float rdy = r1.y - r0.y;
        float rlen2 = rdx * rdx + rdy * rdy;
        if (rlen2 == 0f) {
            return false;
        }
        float fdx = f1.x - f0.x;
        float fdy = f1.y - f0.y;
        // The similarity as a complex factor a + bi = (f1 - f0) / (r1 - r0).
        float a = (fdx * rdx + fdy * rdy) / rlen2;
        float b = (fdy * rdx - fdx * rdy) / rlen2;
        float[] corners = {0f, 0f, image.getWidth(), 0f, 0f, image.getHeight(), image.getWidth(), image.getHeight()};
        float[] quad = new float[8];
        for (int c = 0; c < 4; c++) {
            // Each corner is taken relative to r0, turned and scaled by a+bi, and then shifted to
            // f0.
            float px = corners[c * 2] - r0.x;
            float py = corners[c * 2 + 1] - r0.y;
            float x = f0.x + a * px - b * py;
            float y = f0.y + b * px + a * py;
            // Pixels are mapped to GL's -1..1 range, for example x=360 with outputWidth 720 gives
            // 0.
            quad[c * 2] = x / outputWidth * 2f - 1f;
            quad[c * 2 + 1] = y / outputHeight * 2f - 1f;
        }
        quadBuffer.clear();
        quadBuffer.put(quad).position(0);
        return true;
    }

    @Override
    public int getFaceCount() {
        // The face count comes from the layout config.
        return config.getFaceCount();
    }

    @Override
    public void onDestroy() {
        // Texture ids are only deleted if onInit made them. They are then set to null, so
        // onDrawFrame stops overlaying after destroy.
        if (textures != null) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
            textures = null;
        }
        super.onDestroy();
    }
}
