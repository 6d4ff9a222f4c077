/*
 * Static OpenGL ES 2.0 helpers; every call needs a current GL context on the calling thread.
 * createFrameBuffer generates names and hands them to setupFrameBufferTexture, which allocates
 * storage and attaches it. loadTexture and setupFrameBufferTexture leave GL_TEXTURE_2D bound to 0
 * when they return. setupFrameBufferTexture also leaves the framebuffer bound to 0, so later
 * drawing does not land in their objects by accident. tryCreateProgram builds on loadShader and
 * reports failure as -1 with a message instead of throwing.
 */
package com.lemon.faceu.openglfilter.gpuimage.util;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Pair;

import com.lemon.faceu.sdk.utils.Logger;

/**
 * GL helpers shared by the filters: programs, textures and framebuffer attachments.
 */
public final class FrameBufferUtil {
    private static final String TAG = "FrameBufferUtil";
    public static final int NO_TEXTURE = -1;

    private FrameBufferUtil() {
    }

    public static void bindTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
    }

    /**
     * Allocates an RGBA texture of the given size and attaches it to the framebuffer.
     */
    public static void setupFrameBufferTexture(int framebuffer, int texture, int width, int height) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Passing null data allocates width x height RGBA storage without filling it; the contents
        // stay undefined until something renders into it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        setTextureParams();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        // Restoring both bindings to 0 keeps later texture uploads and draws from touching this
        // framebuffer.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Makes a framebuffer with an RGBA texture; returns (framebuffer, texture).
     */
    public static Pair<Integer, Integer> createFrameBuffer(int width, int height) {
        // The returned pair owns both names; deleteFrameBuffer frees both together.
        int[] fb = new int[1];
        int[] tex = new int[1];
        GLES20.glGenFramebuffers(1, fb, 0);
        GLES20.glGenTextures(1, tex, 0);
        setupFrameBufferTexture(fb[0], tex[0], width, height);
        return new Pair<>(fb[0], tex[0]);
    }

    public static void deleteFrameBuffer(Pair<Integer, Integer> frameBuffer) {
        // A null pair is ignored, so callers may delete a buffer that was never created.
        if (frameBuffer == null) {
            return;
        }
        GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer.first}, 0);
        GLES20.glDeleteTextures(1, new int[]{frameBuffer.second}, 0);
    }

    private static void setTextureParams() {
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // OpenGL ES 2.0 samples non-power-of-two textures only with clamp-to-edge wrapping and no
        // mipmaps, so camera-sized textures need these settings.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Uploads the bitmap into {@code usedTexId}, or into a new texture when it is NO_TEXTURE.
     */
    public static int loadTexture(Bitmap bitmap, int usedTexId, boolean recycle) {
        // A null bitmap uploads nothing and returns usedTexId as given, which may be NO_TEXTURE.
        if (bitmap == null) {
            return usedTexId;
        }
        int[] textures = new int[1];
        if (usedTexId == NO_TEXTURE) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            setTextureParams();
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            // Reuses the existing storage: the bitmap must fit inside the texture's current size,
            // and format and size are not changed.
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            textures[0] = usedTexId;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // When recycle is true the bitmap is unusable afterwards, so callers must not draw or
        // upload it again.
        if (recycle) {
            bitmap.recycle();
        }
        return textures[0];
    }

    public static int loadShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile returns 0, which is never a valid shader name, so callers test for 0.
        if (compiled[0] == 0) {
            Logger.e(TAG, "compile shader failed: %s", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Compiles and links a program; on failure returns (-1, the GL log).
     */
    public static Pair<Integer, String> tryCreateProgram(String vertexSource, String fragmentSource) {
        int vs = loadShader(vertexSource, GLES20.GL_VERTEX_SHADER);
        if (vs == 0) {
            // Compile failures return a fixed message; only link failures carry the GL log.
            return new Pair<>(-1, "vertex shader compile failed");
        }
        int fs = loadShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
        if (fs == 0) {
            GLES20.glDeleteShader(vs);
            return new Pair<>(-1, "fragment shader compile failed");
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Deleting the shaders after linking only marks them, since they stay attached; GL frees
        // them along with the program.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        if (linked[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            Logger.e(TAG, "link program failed: %s", log);
            return new Pair<>(-1, log);
        }
        return new Pair<>(program, "");
    }

    public static int createProgram(String vertexSource, String fragmentSource) {
        // Drops the error text: -1 means the program could not be built.
        return tryCreateProgram(vertexSource, fragmentSource).first;
    }
}
