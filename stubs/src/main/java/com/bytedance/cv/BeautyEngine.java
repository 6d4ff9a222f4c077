// Stand-in for the native beauty engine (com.bytedance.cv.BeautyEngine, a JNI library that is not
// available here): it leaves the bitmap as it is and reports success.
package com.bytedance.cv;

import android.graphics.Bitmap;

public class BeautyEngine {

    /**
     * Beautifies bitmap in place around faceCount faces of pointsPerFace (x, y) points in faceXY.
     * Returns 0 on success.
     */
    public static int beautifyBitmap(Bitmap bitmap, float[] faceXY, int faceCount, int pointsPerFace, int mode, int level) {
        return bitmap == null || bitmap.isRecycled() ? -1 : 0;
    }
}
