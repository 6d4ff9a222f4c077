// Stand-in for the native ffmpeg library the app links (it runs one ffmpeg command line in-process).
// Here the app's own command line is handed to Debian's `ffmpeg` binary through ProcessBuilder;
// progress is read from ffmpeg's "time=" output and the exit code is returned.
package com.lemon.faceu.common.ffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpegNative {

    public interface ProgressListener {
        void onProgress(int percent);
    }

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.?\\d*)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.?\\d*)");
    private static final Map<String, Process> running = new ConcurrentHashMap<>();

    private FFmpegNative() {
    }

    /**
     * Runs {@code args} (args[0] is "ffmpeg") and returns ffmpeg's exit code; -1 if it could not
     * be started or was cancelled.
     */
    public static int run(String taskId, String[] args, ProgressListener listener) {
        List<String> cmd = new ArrayList<>(Arrays.asList(args));
        cmd.set(0, binary());
        cmd.add(1, "-nostdin");
        Process process;
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(true);
            pb.redirectInput(new File("/dev/null"));
            process = pb.start();
        } catch (Exception e) {
            System.err.println("ffmpeg: cannot start " + cmd + ": " + e);
            return -1;
        }
        if (taskId != null) {
            running.put(taskId, process);
        }
        double duration = 0;
        StringBuilder tail = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                tail.append(line).append('\n');
                if (tail.length() > 4000) {
                    tail.delete(0, tail.length() - 4000);
                }
                Matcher d = DURATION.matcher(line);
                if (duration <= 0 && d.find()) {
                    duration = seconds(d);
                }
                Matcher t = TIME.matcher(line);
                if (listener != null && duration > 0 && t.find()) {
                    listener.onProgress((int) Math.min(100, seconds(t) * 100 / duration));
                }
            }
            int code = process.waitFor();
            if (code != 0) {
                System.err.println("ffmpeg exit " + code + " for " + cmd + "\n" + tail);
            } else if (listener != null) {
                listener.onProgress(100);
            }
            return code;
        } catch (Exception e) {
            process.destroy();
            return -1;
        } finally {
            if (taskId != null) {
                running.remove(taskId);
            }
        }
    }

    /** Stops the command running under this task id, if any. */
    public static void cancel(String taskId) {
        Process process = taskId == null ? null : running.remove(taskId);
        if (process != null) {
            process.destroy();
        }
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
    }

    private static String binary() {
        String path = System.getProperty("ffmpeg.path");
        if (path != null && !path.isEmpty()) {
            return path;
        }
        return new File("/usr/bin/ffmpeg").exists() ? "/usr/bin/ffmpeg" : "ffmpeg";
    }
}
