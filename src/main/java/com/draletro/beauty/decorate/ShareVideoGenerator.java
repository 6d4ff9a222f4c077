package com.draletro.beauty.decorate;

import android.graphics.Bitmap;

import com.lemon.share.ShareChannel;

/**
 * Makes the video a share sends (music, silence and rotation applied), with its cover picture
 * and thumbnail; one result is kept per silent setting so a second share reuses it.
 */
public interface ShareVideoGenerator {

    /** Hears the generation; called on the main thread. */
    interface Callback {
        /** The generation was cancelled. */
        void cancel();

        /** The share video is ready for this channel. */
        void onShareDone(ShareChannel shareChannel, String shareType, String shareId, Bitmap thumbBmp);

        /**
         * The share video could not be made.
         */
        void onGenerateFailed();
    }

    /** True while a generation runs. */
    boolean canCancel();

    /**
     * Stops a running generation, if any.
     */
    void cancel();

    /** True when a result for this silent setting exists already. */
    boolean shouldSkipGenerate(boolean silent);

    /** Makes the kept result for this silent setting the current one. */
    void reuseResult(boolean silent);

    /**
     * The result arrives through Callback; phoneOrigDegress is the turn of the recorded video.
     */
    void startGenerate(ShareChannel channel, String videoPath, String watermarkPath, String mixAudioPath,
                       boolean silent, int phoneOrigDegress, int phoneDirection);

    /**
     * Null until a result is made or reused.
     */
    String getOutputPath();

    String getCoverPath();

    Bitmap getThumbnail();
}
