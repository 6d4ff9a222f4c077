package com.lemon.faceu.common.log;

import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.sdk.utils.FileLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The errors the app has logged: the error lines (with their stack traces) of the log files in
 * the log folder, oldest file first, keeping the last MAX_LINES lines.
 */
public class ErrorLogStorage {
    static final int MAX_LINES = 500;

    public String getErrorLog() {
        File[] files = new File(AppConfig.logDir).listFiles();
        if (files == null || files.length == 0) {
            return "no error log";
        }
        Arrays.sort(files);
        List<String> lines = new ArrayList<>();
        for (File file : files) {
            if (file.getName().endsWith(FileLogger.SUFFIX)) {
                readErrors(file, lines);
            }
        }
        if (lines.isEmpty()) {
            return "no error log";
        }
        StringBuilder sb = new StringBuilder();
        for (String line : lines.subList(Math.max(0, lines.size() - MAX_LINES), lines.size())) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * A log line is "HH:mm:ss.SSS L/tag: message"; the lines after an error line that do not start
     * a new log line (its stack trace) belong to it.
     */
    private static void readErrors(File file, List<String> lines) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            boolean inError = false;
            String line;
            while ((line = reader.readLine()) != null) {
                boolean logLine = line.length() > 14 && line.charAt(2) == ':' && line.charAt(12) == ' '
                        && line.charAt(14) == '/';
                if (logLine) {
                    inError = line.charAt(13) == 'E';
                }
                if (inError) {
                    lines.add(logLine ? file.getName() + " " + line : line);
                }
            }
        } catch (IOException e) {
            lines.add(file.getName() + ": " + e.getMessage());
        }
    }
}
