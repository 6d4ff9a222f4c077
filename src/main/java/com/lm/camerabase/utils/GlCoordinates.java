/*
 * Two parallel four-vertex arrays in strip order (bottom-left, bottom-right, top-left, top-right)
 * that cover all of clip space and all of the texture.
 */
package com.lm.camerabase.utils;

/**
 * Full-screen quad coordinates for GL_TRIANGLE_STRIP draws.
 */
public class GlCoordinates {
    public static final float[] VERTEX_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static final float[] TEXTURE_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
}
