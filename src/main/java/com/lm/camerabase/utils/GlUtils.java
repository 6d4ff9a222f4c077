/*
 * Creates and frees GL textures, and compiles and links shader programs, for the camera layer's
 * GLES 2.0 drawing. Every method makes GL calls, so each needs a current GL context on the calling
 * thread. Both texture creators unbind their target before returning. createProgram builds its two
 * shaders through loadShader.
 */
package com.lm.camerabase.utils;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.util.FrameBufferUtil;

/**
 * GL helpers of the camera layer: textures and programs.
 */
public class GlUtils {
    /**
     * deleteTexture ignores this value, so a texture field can hold it when no texture exists.
     */
    public static final int NO_TEXTURE = -1;

    /** A GL_TEXTURE_EXTERNAL_OES texture for a SurfaceTexture. */
    public static int createTexture() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Unbinding keeps later GL calls on the external target from changing this texture.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return tex[0];
    }

    /** An empty RGBA GL_TEXTURE_2D of the given size (format GL_RGBA, or GL_LUMINANCE etc.). */
    public static int createTexture2D(int width, int height, int format) {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        // glTexParameter acts on the bound texture, so these parameters are set while the new
        // texture is still bound.
        setDefaultParams();
        // Null data allocates width x height storage with undefined contents. GLES 2.0 needs the
        // internal format and the pixel format to match, so format is passed for both.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return tex[0];
    }

    private static void setDefaultParams() {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Uploads the bitmap into usedTexId, or into a new texture when usedTexId is NO_TEXTURE.
     * Returns the texture id.
     */
    public static int loadTexture(Bitmap bitmap, int usedTexId) {
        return FrameBufferUtil.loadTexture(bitmap, usedTexId, false);
    }

    public static void deleteTexture(int texId) {
        if (texId != NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{texId}, 0);
        }
    }

    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile is only logged, and the shader id is returned either way, so a caller
        // cannot tell from the result that compilation failed.
        if (compiled[0] == 0) {
            Logger.e("GlUtils", "compile shader failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        // Deleting attached shaders only flags them for deletion. GL keeps them while the program
        // holds them, so the linked program still works.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        return program;
    }
}
