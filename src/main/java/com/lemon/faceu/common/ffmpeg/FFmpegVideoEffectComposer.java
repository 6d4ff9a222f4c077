package com.lemon.faceu.common.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.lemon.faceu.common.bitmap.BitmapUtil;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.image.BitmapLoader;
import com.lemon.faceu.common.config.FileConfig;
import com.lemon.faceu.openglfilter.composer.EffectComposer;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.resources.Resources;

import java.io.File;

/**
 * 在后台线程生成水印遮罩图片, 再交给FFmpeg合成视频
 */
public final class FFmpegVideoEffectComposer implements EffectComposer {
    private static final String TAG = "FFmpegVideoEffectComposer";

    String videoPath;
    String outputPath;
    Bitmap baseBitmap;
    String audioPath;
    boolean keepAudio;
    boolean limitBitRate;
    Listener listener = null;
    String watermarkName;
    int watermarkPos;
    /**
     * Current background worker; start() replaces it after calling stop() on the previous one.
     */
    Thread worker;
    int rotation;
    /**
     * Id returned by FFmpegTaskManager.submit; written by the worker and read by stop() to cancel
     * the job.
     */
    String taskId;

    public FFmpegVideoEffectComposer(String videoPath, String outputPath, Bitmap baseBitmap,
                                     String audioPath, boolean keepAudio, boolean limitRate, String watermarkName,
                                     int watermarkPos) {
        this.videoPath = videoPath;
        this.outputPath = outputPath;
        this.baseBitmap = baseBitmap;
        this.audioPath = audioPath;
        this.keepAudio = keepAudio;
        this.limitBitRate = limitRate;
        this.watermarkName = watermarkName;
        this.watermarkPos = watermarkPos;
    }

    /**
     * Same as the other constructor plus a rotation passed through to the submit call; the other
     * constructor leaves rotation at 0.
     */
    public FFmpegVideoEffectComposer(String videoPath, String outputPath, Bitmap baseBitmap,
                                     String audioPath, boolean keepAudio, boolean limitRate, String watermarkName,
                                     int watermarkPos, int rotation) {
        this(videoPath, outputPath, baseBitmap, audioPath, keepAudio, limitRate, watermarkName, watermarkPos);
        this.rotation = rotation;
    }

    @Override
    public synchronized void start() {
        // The worker body synchronizes on this instance, and start() and stop() are synchronized
        // too, so a call made while a worker is running waits until that body has finished.
        stop();
        worker = new Thread("FFmpegVideoEffectComposer_BitmapIOThread") {
            @Override
            public void run() {
                synchronized (FFmpegVideoEffectComposer.this) {
                    // from assets
                    if (audioPath != null && audioPath.startsWith("assets://")) {
                        File tmpAudioFile = new File(AppConfig.rootDir + "/tmpAudio.mp3");
                        if (tmpAudioFile.exists()) {
                            // The temp file name is fixed, so a copy left by an earlier run is
                            // removed before copying again.
                            tmpAudioFile.delete();
                        }

                        String assetPath = audioPath.substring(9);
                        if (IOUtil.copyAssetFile(AppContext.getInstance().getContext(), assetPath, tmpAudioFile.getAbsolutePath())) {
                            audioPath = tmpAudioFile.getAbsolutePath();
                        } else {
                            Logger.e(TAG, "copy mix audio to sdcard failed %s %s", audioPath, tmpAudioFile.getAbsolutePath());
                            audioPath = "";
                        }
                    }

                    // Single-element arrays act as out parameters that probeVideoInfo fills.
                    int[] videoSize = new int[2];
                    long[] bitRate = new long[1];
                    probeVideoInfo(videoSize, bitRate);

                    Bitmap maskBitmap = composeWatermark(videoSize[0], videoSize[1]);
                    if (null == maskBitmap) {
                        composeVideo(null, bitRate[0]);
                        // Interruption is only checked after the job is submitted; if stop()
                        // interrupted the worker, the task it just submitted is cancelled here.
                        if (isInterrupted()) {
                            FFmpegTaskManager.getInstance().cancel(taskId);
                        }
                    } else {
                        File bitmapFile = IOUtil.createUniqueFile(AppConfig.rootDir, ".png");
                        // If the PNG cannot be written, only an error is logged and no job is
                        // submitted.
                        if (BitmapUtil.saveBitmap(maskBitmap, bitmapFile, Bitmap.CompressFormat.PNG)) {
                            composeVideo(bitmapFile.getAbsolutePath(), bitRate[0]);
                            if (isInterrupted()) {
                                FFmpegTaskManager.getInstance().cancel(taskId);
                            }
                        } else {
                            Logger.e(TAG, "save bitmap to file error");
                        }
                    }
                }
            }
        };
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
    }


    @Override
    public void setListener(Listener listener) {
        // Not synchronized; composeVideo reads the listener only when it submits, so a listener
        // set after submission is not seen by that job.
        this.listener = listener;
    }

    @Override
    public synchronized void stop() {
        if (worker != null) {
            // A live worker is interrupted and cancels its own job after submitting; once the
            // worker has finished, its job is cancelled directly by taskId.
            if (worker.isAlive()) {
                worker.interrupt();
            } else {
                FFmpegTaskManager.getInstance().cancel(taskId);
            }
        }
    }

    private void composeVideo(String maskPath, long bitRate) {
        FFmpegTaskManager ffmpegTask = FFmpegTaskManager.getInstance();
        FFmpegTaskManager.Callback callback = null;
        // With no listener at this moment, a null callback is submitted.
        if (null != listener) {
            callback = new FFmpegTaskManager.Callback() {
                @Override
                public void onSuccess() {
                    listener.onComplete(outputPath);
                }

                @Override
                public void onFailure() {
                    listener.onFailure();
                }
            };
        }
        taskId = ffmpegTask.submit(videoPath, rotation, maskPath, audioPath, keepAudio, outputPath, bitRate, callback);
    }

    private Bitmap composeWatermark(int videoWidth, int videoHeight) {
        Bitmap target = null;
        // Step 1: base bitmap
        if (null == baseBitmap) {
            // Without a base image the mask starts as a fully transparent ARGB canvas of the video
            // size.
            target = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
        } else {
            if (baseBitmap.getWidth() != videoWidth || baseBitmap.getHeight() != videoHeight) {
                // Rescales with filtering so the mask matches the probed video size exactly, e.g.
                // a 360x640 base over a 720x1280 video is doubled in both directions.
                target = Bitmap.createScaledBitmap(baseBitmap, videoWidth, videoHeight, true);
            } else {
                target = baseBitmap;
            }
        }

        // Step 2: Watermark
        Bitmap watermark = null;
        // "default" uses the bundled drawable; null, empty or "empty" means no watermark; any
        // other name is loaded from the watermark directory.
        if ("default".equals(watermarkName)) {
            watermark = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), Resources.DrawableIds.water_mark);
        } else if (null != watermarkName && !watermarkName.isEmpty() && !"empty".equals(watermarkName)) {
            watermark = BitmapLoader.loadBitmap(FileConfig.getWatermarkDir(), watermarkName);
        }

        if (null != watermark) {
            // The bitmap returned by drawWatermark replaces target, with placement chosen by
            // watermarkPos.
            target = BitmapUtil.drawWatermark(target, watermark, watermarkPos);
        }
        return target;
    }

    private void probeVideoInfo(int[] videoSize, long[] bitRate) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(videoPath);
            boolean lowEndPhone = !DeviceInfo.isHighEnd(AppContext.getInstance().getContext());
            // Missing or unparsable dimensions fall back to 480x864 on devices not reported as
            // high-end and 720x1280 otherwise.
            int videoWidth = StringUtils.parseInt(
                    metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), lowEndPhone ? 480 : 720);
            int videoHeight = StringUtils.parseInt(
                    metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), lowEndPhone ? 864 : 1280);

            // With limitBitRate the source bitrate is reused, defaulting to 5*1024*1024 = 5242880
            // when unreadable; otherwise a fixed 1*1024*1024 = 1048576 is used.
            if (limitBitRate) {
                bitRate[0] = (long) StringUtils.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE), 5 * 1024 * 1024);
            } else {
                bitRate[0] = (long) 1 * 1024 * 1024;
            }
            videoSize[0] = videoWidth;
            videoSize[1] = videoHeight;
            Logger.i(TAG, "compose mask videoWidth %d videoHeight %d bitRate %d",
                    videoSize[0], videoSize[1], bitRate[0]);
        } catch (Exception e) {
            Logger.e(TAG, "compose mask error ", e);
            // Any failure, such as an unreadable source, applies the same device-based size
            // fallback and the 5242880 bitrate regardless of limitBitRate.
            boolean lowEndPhone = !DeviceInfo.isHighEnd(AppContext.getInstance().getContext());
            videoSize[0] = lowEndPhone ? 480 : 720;
            videoSize[1] = lowEndPhone ? 864 : 1280;
            bitRate[0] = 5 * 1024 * 1024;
        }
    }

}
