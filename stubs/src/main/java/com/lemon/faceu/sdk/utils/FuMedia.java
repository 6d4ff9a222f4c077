// Stand-in for the native media helper (libfumedia: Android GraphicBuffer readback), which is not
// available here. No buffer can be made, so callers take their plain glReadPixels path.
package com.lemon.faceu.sdk.utils;

import java.nio.ByteBuffer;

public final class FuMedia {
    private FuMedia() {
    }

    public static long wrapGraphicBuffer(int width, int height, long eglImage) {
        return 0;
    }

    public static long initGraphicBuffer(int width, int height) {
        return 0;
    }

    public static void readGraphicBuffer(long buffer, ByteBuffer out, int width, int height) {
    }

    public static void destroyGraphicBuffer(long buffer) {
    }
}
