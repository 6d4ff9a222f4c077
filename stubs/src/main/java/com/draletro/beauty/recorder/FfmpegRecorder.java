// Stand-in for the app's native ffmpeg recorder (frames and audio encoded by a linked ffmpeg). It
// keeps the recorder's interface: at stop it writes a blank video of the recorded length with
// Debian's ffmpeg (see BlankVideoWriter) on its own thread and then posts
// FFmpegEncodeCompletedEvent with the output path, as the native recorder does when encoding ends.
package com.draletro.beauty.recorder;

import com.lemon.faceu.common.events.FFmpegEncodeCompletedEvent;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.recorder.VideoRecorder;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.exceptions.AudioUninitializedException;
import com.lemon.faceu.stubs.recorder.BlankVideoWriter;
import com.lm.camerabase.common.CameraOrientation;

import java.io.File;
import java.io.IOException;

public class FfmpegRecorder implements VideoRecorder {
    private final File file;
    private final BlankVideoWriter writer;

    public FfmpegRecorder(File file, CameraOrientation orientation, int videoWidth, int videoHeight,
                          int srcDataWidth, int srcDataHeight, int fps, int filterId, String watermark,
                          Object eglContext) throws IOException, AudioUninitializedException {
        if (file == null) {
            throw new IOException("no output file");
        }
        this.file = file;
        this.writer = new BlankVideoWriter(file, videoWidth, videoHeight, fps, true);
    }

    @Override
    public File getOutputFile() {
        return file;
    }

    @Override
    public void addFilter(BaseFaceFilter filter) {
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
        new Thread(new Runnable() {
            @Override
            public void run() {
                writer.finish();
                FFmpegEncodeCompletedEvent event = new FFmpegEncodeCompletedEvent();
                event.outputPath = file.getAbsolutePath();
                event.startTime = writer.getStartMs();
                event.endTime = System.currentTimeMillis();
                EventBus.getInstance().post(event);
            }
        }, "ffmpeg-recorder").start();
    }
}
