package com.draletro.beauty.gallery.video;

import android.graphics.PointF;

/**
 * Sizes for showing a video on a screen.
 */
public class VideoSizeUtils {

    /**
     * The largest size of the video's aspect ratio that fits inside the screen (fit-centre); the
     * screen size itself when the video size is unknown.
     */
    public static PointF getFitSize(int screenWidth, int screenHeight, int videoWidth, int videoHeight) {
        // Any size that is zero or negative counts as unknown.
        if (videoWidth <= 0 || videoHeight <= 0 || screenWidth <= 0 || screenHeight <= 0) {
            return new PointF(screenWidth, screenHeight);
        }
        // The smaller ratio keeps both sides inside. A 1080x1920 screen and a 1920x1080 video give
        // scale 0.5625 and size 1080x607.5.
        float scale = Math.min((float) screenWidth / videoWidth, (float) screenHeight / videoHeight);
        return new PointF(videoWidth * scale, videoHeight * scale);
    }
}
