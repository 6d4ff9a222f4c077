// Stand-in for the GL/MediaCodec video transcoder (decodes the clip, draws it through the
// watermark filter on GL, re-encodes with mixed music). No GL or hardware codec exists on this
// host, so the same composition (overlay bitmap, watermark, music, silence, rotation) is made by
// the app's ffmpeg composer; the listener hears the same outcome.
package com.lemon.faceu.openglfilter.video;

import android.graphics.Bitmap;

import com.lemon.faceu.common.ffmpeg.FFmpegVideoEffectComposer;
import com.lemon.faceu.common.watermark.WatermarkFilter;
import com.lemon.faceu.openglfilter.composer.EffectComposer;

public class VideoTaskGL implements EffectComposer {
    /** Bottom-right corner, where the GL watermark filter draws its mark. */
    private static final int WATERMARK_POS = 2;

    private final FFmpegVideoEffectComposer composer;

    public VideoTaskGL(String videoPath, Bitmap watermark, String mixAudioPath, String outputPath, boolean silent,
                       boolean limitRate, WatermarkFilter filter, int phoneOrigDegress) {
        composer = new FFmpegVideoEffectComposer(videoPath, outputPath, watermark, mixAudioPath, !silent, limitRate,
                filter != null ? "default" : "empty", WATERMARK_POS, phoneOrigDegress);
    }

    @Override
    public void setListener(Listener listener) {
        composer.setListener(listener);
    }

    @Override
    public void start() {
        composer.start();
    }

    @Override
    public void stop() {
        composer.stop();
    }
}
