package com.lemon.faceu.sdk.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Keeps a dump file of messages worth keeping apart from the normal log,
 * {@code <dir>/<prefix><yyyyMMdd><suffix>}. It writes the messages itself and reads no other
 * process's output.
 */
public class LogcatDumper {
    private static File dumpFile;

    public static synchronized void start(String dir, String prefix, String suffix) {
        new File(dir).mkdirs();
        // The date is fixed at start, so later messages stay in this file until start runs again.
        dumpFile = new File(dir, prefix + DateUtils.formatLogDate(new Date()) + suffix);
        writeMessage("dump started");
    }

    public static synchronized void writeMessage(String msg) {
        // Messages before start are dropped.
        if (dumpFile == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(dumpFile, true)) {
            writer.write(DateUtils.getCurrentDate() + " " + msg + "\n");
        } catch (IOException ignored) {
            // A message that can't be written is dropped.
        }
    }
}
