package com.lm.camerabase.utils;

/**
 * YUV and RGBA pixel conversions of the camera layer (the original used a JNI library; this is
 * the same work in Java). RGBA output is in the byte order Bitmap.copyPixelsFromBuffer reads for
 * ARGB_8888: R, G, B, A.
 */
public class JniYuvEntry {

    /**
     * Converts an NV21 image of width x height to RGBA, scaled to dstWidth x dstHeight, then
     * rotated clockwise by rotation degrees (0/90/180/270) and, if mirror, flipped horizontally.
     * For 90 and 270 the output is dstHeight wide and dstWidth high. dst needs dstWidth *
     * dstHeight * 4 bytes.
     */
    public static void nv21RotateAndScaleToAbgr(byte[] src, int width, int height, int rotation, boolean mirror,
                                                byte[] dst, int dstWidth, int dstHeight) {
        // Brings any angle into 0..359: -90 gives 270, 450 gives 90. A value that is not a
        // multiple of 90 takes the default case, with no rotation.
        int rot = ((rotation % 360) + 360) % 360;
        boolean swap = rot == 90 || rot == 270;
        // dstWidth x dstHeight is the size before rotation. For example, 640x480 at 90 degrees
        // gives an output 480 wide and 640 high.
        int outW = swap ? dstHeight : dstWidth;
        int outH = swap ? dstWidth : dstHeight;
        int frameSize = width * height;
        for (int oy = 0; oy < outH; oy++) {
            for (int ox = 0; ox < outW; ox++) {
                // Mirroring acts on the output column, so it is applied after the rotation.
                int mx = mirror ? outW - 1 - ox : ox;
                int sx;
                int sy;
                switch (rot) {
                    // Each case maps the output pixel back to coordinates in the unrotated
                    // dstWidth x dstHeight image.
                    case 90:
                        sx = oy;
                        sy = dstHeight - 1 - mx;
                        break;
                    case 180:
                        sx = dstWidth - 1 - mx;
                        sy = dstHeight - 1 - oy;
                        break;
                    case 270:
                        sx = dstWidth - 1 - oy;
                        sy = mx;
                        break;
                    default:
                        sx = mx;
                        sy = oy;
                        break;
                }
                // Nearest-neighbour scaling back to source pixels. The long math keeps sx * width
                // from overflowing int. For example, sx 100, width 1280 and dstWidth 640 give x
                // 200.
                int x = (int) ((long) sx * width / dstWidth);
                int y = (int) ((long) sy * height / dstHeight);
                int yValue = (src[y * width + x] & 0xff) - 16;
                // NV21 keeps interleaved V,U bytes after the Y plane, one pair per 2x2 block. The
                // row is y >> 1 of width bytes and the column is x rounded down to even.
                int uvIndex = frameSize + (y >> 1) * width + (x & ~1);
                int v = (src[uvIndex] & 0xff) - 128;
                int u = (src[uvIndex + 1] & 0xff) - 128;
                // Y below 16 would give negative luma, so it is clamped to 0.
                if (yValue < 0) {
                    yValue = 0;
                }
                // The >> 10 divides by 1024, so these coefficients are fixed-point factors. For
                // example, Y 235 with zero chroma gives 1192 * 219 >> 10 = 254.
                int y1192 = 1192 * yValue;
                // clamp keeps overshoot from strong chroma inside 0..255.
                int r = clamp((y1192 + 1634 * v) >> 10);
                int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
                int b = clamp((y1192 + 2066 * u) >> 10);
                // Written in output order, 4 bytes per pixel, with alpha always opaque.
                int o = (oy * outW + ox) * 4;
                dst[o] = (byte) r;
                dst[o + 1] = (byte) g;
                dst[o + 2] = (byte) b;
                dst[o + 3] = (byte) 0xff;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    /**
     * RGBA rows of width pixels; a negative height flips the |height| rows top to bottom in place
     * (GL reads rows bottom-up).
     */
    public static void invertRgba(byte[] rgba, int width, int height) {
        // A non-negative height is a no-op; only a negative height flips.
        if (height >= 0) {
            return;
        }
        int rows = -height;
        // rgba must hold at least width * 4 * |height| bytes.
        int stride = width * 4;
        byte[] tmp = new byte[stride];
        // Swaps rows pairwise from both ends, and the middle row of an odd count stays put. For
        // example, 5 rows swap 0 with 4 and 1 with 3.
        for (int top = 0, bottom = rows - 1; top < bottom; top++, bottom--) {
            System.arraycopy(rgba, top * stride, tmp, 0, stride);
            System.arraycopy(rgba, bottom * stride, rgba, top * stride, stride);
            System.arraycopy(tmp, 0, rgba, bottom * stride, stride);
        }
    }
}
