/*
 * Writes a bitmap as a JPEG file at a path and reports the outcome as 0 or -1. I/O errors become
 * -1 instead of exceptions.
 */
package com.lm.camerabase.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * JPEG encoding of bitmaps to files, through Bitmap.compress.
 */
public class TJpegUtils {

    /** Returns 0 on success, -1 on failure. */
    public static int compress(Bitmap bitmap, int quality, String path) {
        if (bitmap == null || bitmap.isRecycled() || path == null) {
            return -1;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
            // A false from compress counts as failure even though the file was opened and may
            // already have been written.
            return ok ? 0 : -1;
        } catch (IOException e) {
            Logger.e("TJpegUtils", "compress failed, " + path, e);
            return -1;
        } finally {
            // Runs on every path, including the returns inside try. A close error is ignored
            // because the result has already been decided.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
