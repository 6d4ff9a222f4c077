package com.lemon.faceu.common.log;

import android.os.Handler;
import android.os.Looper;

import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the files of the log folder into one archive (next to the log folder, in "logzip") and
 * tells the listener on the main thread: whether it worked, the folder that was zipped and the
 * archive's path.
 */
public class LogCompressThread extends Thread {
    private static final String TAG = "LogCompressThread";

    public interface Listener {
        void onCompressFinished(boolean success, String file, String compress);
    }

    private final Listener listener;

    public LogCompressThread(String name, Listener listener) {
        super(name);
        this.listener = listener;
    }

    @Override
    public void run() {
        final String logDir = AppConfig.logDir;
        File zipDir = new File(new File(logDir).getAbsoluteFile().getParentFile(), "logzip");
        final File zipFile = new File(zipDir, getName() + "_" + System.currentTimeMillis() + ".zip");
        boolean success;
        try {
            success = zipDir.isDirectory() || zipDir.mkdirs();
            success = success && compress(new File(logDir), zipFile);
        } catch (IOException e) {
            Logger.e(TAG, "compress log failed", e);
            success = false;
        }
        if (!success) {
            zipFile.delete();
        }
        final boolean result = success;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompressFinished(result, logDir, zipFile.getAbsolutePath());
            }
        });
    }

    /** False when the folder holds no file. */
    static boolean compress(File dir, File zipFile) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        Arrays.sort(files);
        int count = 0;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
                count++;
            }
        }
        Logger.i(TAG, "zipped %d log files into %s", count, zipFile.getPath());
        return count > 0;
    }
}
