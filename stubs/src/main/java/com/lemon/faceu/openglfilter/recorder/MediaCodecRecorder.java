// Stand-in for the app's MediaCodec/MediaMuxer recorder (hardware encoder, EGL surface input, audio
// capture). It keeps the recorder's interface and writes a blank video of the recorded length with
// Debian's ffmpeg (see BlankVideoWriter); added filters are kept but nothing is drawn.
package com.lemon.faceu.openglfilter.recorder;

import android.graphics.Point;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.stubs.recorder.BlankVideoWriter;
import com.lm.camerabase.common.CameraOrientation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaCodecRecorder implements VideoRecorder {
    private final File file;
    private final Point videoSize;
    private final BlankVideoWriter writer;
    private final List<BaseFaceFilter> filters = new ArrayList<>();

    public MediaCodecRecorder(File file, int videoWidth, int videoHeight, int srcDataWidth, int srcDataHeight,
                              CameraOrientation orientation, int fps, Object eglContext, boolean mirror,
                              boolean initAudio, boolean hardwareAudio, int audioFlag,
                              RecordConfig.SourceType sourceType) throws IOException {
        if (file == null) {
            throw new IOException("no output file");
        }
        this.file = file;
        this.videoSize = new Point(videoWidth, videoHeight);
        this.writer = new BlankVideoWriter(file, videoWidth, videoHeight, fps, initAudio);
    }

    public Point getVideoSize() {
        return videoSize;
    }

    @Override
    public File getOutputFile() {
        return file;
    }

    @Override
    public void addFilter(BaseFaceFilter filter) {
        filters.add(filter);
    }

    @Override
    public void start() {
        writer.start();
    }

    @Override
    public void onFrameAvailable(long timestampNs) {
        writer.frame();
    }

    @Override
    public void stop() {
        writer.finish();
    }
}
