package com.lemon.faceu.common.compatibility;

import javax.microedition.khronos.opengles.GL10;

/**
 * The GPU's renderer, vendor and GL version strings, read from the camera's GL context when its
 * surface is created.
 */
public class GpuInfo {
    private static volatile String renderer = "";
    private static volatile String vendor = "";
    private static volatile String version = "";

    /** Reads the strings from the context current on this thread; null strings read as "". */
    public static void collect(GL10 gl) {
        if (gl == null) {
            return;
        }
        renderer = orEmpty(gl.glGetString(GL10.GL_RENDERER));
        vendor = orEmpty(gl.glGetString(GL10.GL_VENDOR));
        version = orEmpty(gl.glGetString(GL10.GL_VERSION));
    }

    public static String getRenderer() {
        return renderer;
    }

    public static String getVendor() {
        return vendor;
    }

    public static String getVersion() {
        return version;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
