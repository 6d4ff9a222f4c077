package com.lemon.faceu.common.config;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A folder of cached files addressed by name (names are usually IOUtil.hashName of a url), with the
 * static helpers that read and write it. The default config caches downloaded images and copied
 * assets; the filter config holds what the GL filter library loads; the watermark folder holds
 * named watermark images.
 */
public class FileConfig {
    private static final String TAG = "FileConfig";

    private static FileConfig defaultConfig;
    private static FileConfig filterConfig;

    private final String subDir;
    private String dir;

    public FileConfig(String subDir) {
        this.subDir = subDir;
    }

    public static synchronized FileConfig getInstance() {
        if (defaultConfig == null) {
            defaultConfig = new FileConfig("file_cache");
        }
        return defaultConfig;
    }

    public static FileConfig getDefault() {
        return getInstance();
    }

    public static FileConfig getDefaultConfig() {
        return getInstance();
    }

    public static synchronized FileConfig getFilterConfig() {
        if (filterConfig == null) {
            filterConfig = new FileConfig("filter_cache");
        }
        return filterConfig;
    }

    /** The app's own file root, where the named folders live. */
    public static String getBaseDir() {
        return AppContext.getInstance().getContext().getFilesDir().getAbsolutePath();
    }

    public static String getWatermarkDir() {
        File dir = new File(getBaseDir(), "watermark");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** The folder of this config, created on first use. */
    public synchronized String getDir() {
        if (dir == null) {
            File file = new File(getBaseDir(), subDir);
            file.mkdirs();
            dir = file.getAbsolutePath();
        }
        return dir;
    }

    public File getFile(String name) {
        return new File(getDir(), name);
    }

    /**
     * Opens the named file of the config, or returns null when it is missing.
     */
    public static InputStream openInputStream(FileConfig config, String name, Object options) {
        File file = config.getFile(name);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            Logger.e(TAG, "open " + file + " failed", e);
            return null;
        }
    }

    public static boolean exists(FileConfig config, String name) {
        return config.getFile(name).isFile();
    }

    /**
     * Writes the stream into the named file through a temporary file, so a reader never sees half a
     * file. With append the stream is added to what the file holds. The stream is not closed.
     */
    public static boolean saveStream(InputStream in, FileConfig config, String name, boolean append)
            throws IOException {
        File target = config.getFile(name);
        File temp = new File(target.getPath() + ".tmp");
        if (append && target.isFile()) {
            copy(new FileInputStream(target), temp, false);
        }
        byte[] buffer = new byte[8192];
        OutputStream out = new FileOutputStream(temp, append);
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("can't replace " + target);
        }
        if (!temp.renameTo(target)) {
            throw new IOException("can't rename " + temp + " to " + target);
        }
        return true;
    }

    private static void copy(InputStream in, File to, boolean append) throws IOException {
        byte[] buffer = new byte[8192];
        OutputStream out = new FileOutputStream(to, append);
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    public boolean delete(String name) {
        return getFile(name).delete();
    }
}
