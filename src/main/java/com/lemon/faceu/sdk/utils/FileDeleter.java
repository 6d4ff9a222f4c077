package com.lemon.faceu.sdk.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * File and stream helpers: delete files or folders, read and write text.
 */
public class FileDeleter {

    /**
     * Deletes a file, or a folder with everything in it; true when nothing is left.
     */
    public static boolean safeDeleteFile(File file) {
        // Nothing there counts as deleted.
        if (file == null || !file.exists()) {
            return true;
        }
        // Null for a plain file. A folder's contents go first because delete() fails on a
        // non-empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // A child that fails is skipped; the folder's delete below then fails and returns
                // false.
                safeDeleteFile(child);
            }
        }
        return file.delete();
    }

    public static String getFileName(String path) {
        // Only '/' separates parts; a path with no slash comes back whole.
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * Makes an empty file in the folder (and the folder); null when it can't be made.
     */
    public static File createFile(String dir, String name) {
        File folder = new File(dir);
        // A plain file at that path makes mkdirs fail and gives null.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File file = new File(folder, name);
        try {
            // An existing file is kept as it is and still returned.
            file.createNewFile();
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    public static String readText(InputStream stream) throws IOException {
        return readText(stream, true);
    }

    /**
     * Reads the stream as UTF-8 and closes it; with lineBreaks false the lines are joined without
     * separators.
     */
    public static String readText(InputStream stream, boolean lineBreaks) throws IOException {
        // try-with-resources closes the caller's stream too, even on error.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line ends; with lineBreaks true every line, the last one
                // included, ends in '\n'.
                sb.append(line);
                if (lineBreaks) {
                    sb.append('\n');
                }
            }
            return sb.toString();
        }
    }

    public static List<String> readLines(String path) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    public static void writeLines(String dir, String name, List<String> lines) throws IOException {
        // The mkdirs result is ignored; a missing folder shows up as the FileWriter's IOException.
        new File(dir).mkdirs();
        // FileWriter overwrites the file and uses the platform default charset, unlike the UTF-8
        // readers above.
        try (Writer writer = new FileWriter(new File(dir, name))) {
            for (String line : lines) {
                writer.write(line);
                writer.write('\n');
            }
        }
    }
}
