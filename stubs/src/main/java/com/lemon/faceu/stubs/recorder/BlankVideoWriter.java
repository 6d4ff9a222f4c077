// Stand-in for the device's video encoders (MediaCodec and the native ffmpeg recorder): GL draws
// nothing here, so no frame pixels exist. It times the recording and, at its end, writes a real,
// playable H.264/AAC .mp4 of that length (black frames, silent audio when asked) with Debian's
// ffmpeg binary through the FFmpegNative stand-in.
package com.lemon.faceu.stubs.recorder;

import com.lemon.faceu.common.ffmpeg.FFmpegNative;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class BlankVideoWriter {
    private final File file;
    private final int width;
    private final int height;
    private final int fps;
    private final boolean audio;
    private long startMs;
    private int frames;

    public BlankVideoWriter(File file, int width, int height, int fps, boolean audio) {
        this.file = file;
        // yuv420p needs even sizes
        this.width = Math.max(2, width & ~1);
        this.height = Math.max(2, height & ~1);
        this.fps = fps > 0 ? fps : 30;
        this.audio = audio;
    }

    public void start() {
        startMs = System.currentTimeMillis();
        frames = 0;
    }

    public void frame() {
        frames++;
    }

    public long getStartMs() {
        return startMs;
    }

    /** Writes the file for the time since start (at least one frame); true when ffmpeg succeeded. */
    public boolean finish() {
        double seconds = Math.max(1.0 / fps, (System.currentTimeMillis() - startMs) / 1000.0);
        String d = String.format(Locale.US, "%.3f", seconds);
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        args.add("-y");
        args.add("-loglevel");
        args.add("error");
        args.add("-f");
        args.add("lavfi");
        args.add("-i");
        args.add("color=c=black:s=" + width + "x" + height + ":r=" + fps + ":d=" + d);
        if (audio) {
            args.add("-f");
            args.add("lavfi");
            args.add("-i");
            args.add("anullsrc=r=44100:cl=mono");
        }
        args.add("-t");
        args.add(d);
        args.add("-c:v");
        args.add("libx264");
        args.add("-preset");
        args.add("ultrafast");
        args.add("-pix_fmt");
        args.add("yuv420p");
        if (audio) {
            args.add("-c:a");
            args.add("aac");
        }
        args.add(file.getAbsolutePath());
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        return FFmpegNative.run(null, args.toArray(new String[0]), null) == 0;
    }
}
