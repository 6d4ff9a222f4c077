/*
 * Chooses one of four fixed coordinate tables by orientation and returns a copy with the requested
 * flips applied. The caller gets a fresh array each time, and the public tables are never changed.
 */
package com.lemon.faceu.openglfilter.gpuimage.coord;

import com.lm.camerabase.common.CameraOrientation;

/**
 * Texture coordinates of the full-screen strip (bottom-left, bottom-right, top-left, top-right)
 * for a rotation and optional flips.
 */
public final class TextureCoordUtil {
    /**
     * Each table holds four (s, t) pairs in strip order. The rotated tables reorder the same four
     * corners.
     */
    public static final float[] TEXTURE_NO_ROTATION = {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f};
    public static final float[] TEXTURE_ROTATED_90 = {1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f};
    public static final float[] TEXTURE_ROTATED_180 = {1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
    public static final float[] TEXTURE_ROTATED_270 = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};

    private TextureCoordUtil() {
    }

    public static float[] getTextureCoords(CameraOrientation orientation, boolean flipHorizontal, boolean flipVertical) {
        float[] base;
        switch (orientation) {
            case ROTATION_90:
                base = TEXTURE_ROTATED_90;
                break;
            case ROTATION_180:
                base = TEXTURE_ROTATED_180;
                break;
            case ROTATION_270:
                base = TEXTURE_ROTATED_270;
                break;
            // Any orientation other than the three rotations listed uses the unrotated table.
            default:
                base = TEXTURE_NO_ROTATION;
                break;
        }
        // Cloning keeps the flips from writing into the shared public constants.
        float[] coords = base.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                // Even indices are s and odd indices are t. For example, a 90° table flipped
                // horizontally turns its first pair (1,0) into (0,0).
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }
}
