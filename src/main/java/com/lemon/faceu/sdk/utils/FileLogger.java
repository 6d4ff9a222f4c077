/*
 * Each write opens the day's file in append mode and closes it again. The name is worked out again
 * for every line, so lines written after local midnight go to the next day's file.
 */
package com.lemon.faceu.sdk.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to one file a day, {@code <dir>/<prefix><yyyyMMdd>.flog}.
 */
public class FileLogger {
    public static final String SUFFIX = ".flog";

    private final String dir;
    private final String prefix;

    public FileLogger(String dir, String prefix) {
        this.dir = dir;
        this.prefix = prefix;
        // The mkdirs result is ignored; a folder that can't be made only shows later, as dropped
        // lines.
        new File(dir).mkdirs();
    }

    public File currentFile() {
        return new File(dir, prefix + DateUtils.formatLogDate(new Date()) + SUFFIX);
    }

    /**
     * Lines look like "HH:mm:ss.SSS W/tag: text". The lock only orders writes made through this
     * one instance.
     */
    public synchronized void write(String level, String tag, String msg) {
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(currentFile(), true)) {
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException ignored) {
            // A log line that can't be written is dropped.
        }
    }
}
