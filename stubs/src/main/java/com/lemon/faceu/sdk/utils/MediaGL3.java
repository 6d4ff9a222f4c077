// Stand-in for the native GLES3 pixel-buffer helper (libmediagl3), which is not available here.
// It keeps no buffers and copies nothing.
package com.lemon.faceu.sdk.utils;

import java.nio.ByteBuffer;

public final class MediaGL3 {
    private MediaGL3() {
    }

    public static void initPixelBuffers(long[] buffers, int width, int height) {
    }

    public static void copyPixels(long buffer, int width, int height, ByteBuffer out) {
    }

    public static void dispatchReadPixelCmd(long buffer, int width, int height) {
    }

    public static void releasePixelBuffers(long[] buffers) {
    }
}
