/*
 * Runs one share-video composition at a time and keeps one finished result for each silent
 * setting. startGenerate cancels any running job, builds an output path in the share dir and hands
 * the video, overlay bitmap, music and rotation to a composer, which it records in `composer`. The
 * composer's listener acts only if that composer is still the recorded one, so a replaced or
 * cancelled job reports nothing. On success it takes a cover and a thumbnail, stores the result in
 * its slot, makes it current and posts the callback to the main thread. The getters read the
 * current result, which reuseResult can point at a stored slot without composing again.
 */
package com.draletro.beauty.decorate;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.lemon.faceu.common.bitmap.BitmapUtil;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.ffmpeg.FFmpegVideoEffectComposer;
import com.lemon.faceu.openglfilter.composer.EffectComposer;
import com.lemon.faceu.plugin.camera.decorate.DecorateManager;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.share.ShareChannel;

import java.io.File;

/**
 * Composes the share video with the app's ffmpeg composer into the share dir: the decoration
 * bitmap of the page laid over it, the chosen music mixed in, the sound dropped when silent and
 * the clip turned upright; then takes a cover frame and a thumbnail from it.
 */
public class DefaultShareVideoGenerator implements ShareVideoGenerator {
    private static final String TAG = "DefaultShareVideoGenerator";
    private static final int THUMB_SIZE = 150;

    private final Callback callback;
    /**
     * Every Callback call is posted through this handler, so the callback runs on the main thread
     * whichever thread the composer reports on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Results kept per silent setting: index 0 with sound, 1 silent. */
    private final Result[] results = new Result[2];
    /**
     * The result the getters report; null until a composition completes or reuseResult selects a
     * slot.
     */
    private Result current;
    /**
     * The running job, guarded by this object's monitor; null when idle, which is what canCancel
     * reports.
     */
    private EffectComposer composer;

    static class Result {
        String outputPath;
        String coverPath;
        Bitmap thumbnail;
    }

    public DefaultShareVideoGenerator(Callback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized boolean canCancel() {
        return composer != null;
    }

    @Override
    public void cancel() {
        // The job is taken and cleared under the lock, so a listener firing at the same moment
        // sees composer != task and drops its result; stop runs outside the lock.
        EffectComposer running;
        synchronized (this) {
            running = composer;
            composer = null;
        }
        // callback.cancel is posted only when a job was actually running; cancelling while idle
        // does nothing.
        if (running != null) {
            running.stop();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.cancel();
                }
            });
        }
    }

    @Override
    public boolean shouldSkipGenerate(boolean silent) {
        Result r = results[silent ? 1 : 0];
        // Both a kept result and its file on disk are needed; if the file was deleted, a new
        // composition is required.
        return r != null && IOUtil.fileExists(r.outputPath);
    }

    @Override
    public void reuseResult(boolean silent) {
        // If nothing is kept for that setting, current becomes null and all three getters return
        // null.
        current = results[silent ? 1 : 0];
    }

    @Override
    public void startGenerate(final ShareChannel channel, String videoPath, String watermarkPath, String mixAudioPath,
                              final boolean silent, int phoneOrigDegress, int phoneDirection) {
        // Any running job is stopped first and its callback.cancel posted, so the new job is the
        // only one left.
        cancel();
        StringUtils.ensureDir(AppConfig.shareDir);
        // The "_share.mp4" ending matters: makeCover derives the cover name from ".mp4".
        final String outputPath = AppConfig.shareDir + "/" + IOUtil.generateBeautyFileName() + "_share.mp4";
        Bitmap overlay = DecorateManager.getInstance().getBitmap();
        // A null or empty path reaches the composer as the literal word "empty", not as null.
        String watermark = StringUtils.isEmpty(watermarkPath) ? "empty" : watermarkPath;
        final EffectComposer task = new FFmpegVideoEffectComposer(videoPath, outputPath, overlay, mixAudioPath,
                !silent, false, watermark, phoneDirection, phoneOrigDegress);
        task.setListener(new EffectComposer.Listener() {
            @Override
            public void onComplete(String path) {
                synchronized (DefaultShareVideoGenerator.this) {
                    // A stale task, one that was cancelled or replaced, ends here without touching
                    // any state.
                    if (composer != task) {
                        return;
                    }
                    composer = null;
                }
                final Result r = new Result();
                r.outputPath = path;
                // The cover is made on the listener's thread before the result is stored, so the
                // callback already gets the thumbnail.
                makeCover(r);
                // This replaces any earlier result for the same silent setting.
                results[silent ? 1 : 0] = r;
                current = r;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The share id is only the file name, e.g. "name_share.mp4", not the full
                        // path.
                        callback.onShareDone(channel, channel.getShareType().name(), new File(r.outputPath).getName(), r.thumbnail);
                    }
                });
            }

            @Override
            public void onFailure() {
                synchronized (DefaultShareVideoGenerator.this) {
                    if (composer != task) {
                        return;
                    }
                    composer = null;
                }
                Logger.e(TAG, "share video generation failed");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onGenerateFailed();
                    }
                });
            }
        });
        // The job is recorded before start, so a listener that fires right away still matches
        // composer == task.
        synchronized (this) {
            composer = task;
        }
        task.start();
    }

    /** The first frame as a JPEG cover beside the video, and a small thumbnail of it. */
    private static void makeCover(Result r) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(r.outputPath);
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame != null) {
                // The cover goes beside the video: ".../x_share.mp4" becomes
                // ".../x_share_cover.jpg". Every ".mp4" in the path is replaced.
                File cover = new File(r.outputPath.replace(".mp4", "_cover.jpg"));
                // coverPath is set only if the save succeeds; the thumbnail is still made when
                // saving fails.
                if (BitmapUtil.saveBitmap(frame, cover, Bitmap.CompressFormat.JPEG)) {
                    r.coverPath = cover.getAbsolutePath();
                }
                // The thumbnail is fitted into 150 x 150.
                r.thumbnail = BitmapUtil.fitBitmap(frame, THUMB_SIZE, THUMB_SIZE);
            }
        } catch (Exception e) {
            // Any failure leaves the cover and thumbnail null; the result is still stored and
            // reported.
            Logger.w(TAG, "no cover frame for %s", r.outputPath);
        } finally {
            // Release has its own try, so a failure while releasing cannot escape makeCover.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public String getOutputPath() {
        return current == null ? null : current.outputPath;
    }

    @Override
    public String getCoverPath() {
        return current == null ? null : current.coverPath;
    }

    @Override
    public Bitmap getThumbnail() {
        return current == null ? null : current.thumbnail;
    }
}
