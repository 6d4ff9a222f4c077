package com.lemon.faceu.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.config.FileConfig;
import com.lemon.faceu.sdk.imageloader.ImageLoader;
import com.lemon.faceu.sdk.thread.TaskExecutor;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads an image by url on a worker thread, keeping the downloaded file in the folder of a
 * FileConfig (named by the url's hash) so the next load reads it from disk. The callback runs on
 * the worker thread, with null when the image could not be had.
 */
public class ImageLoaderManager implements ImageLoader {
    private static final String TAG = "ImageLoaderManager";
    private static final ImageLoaderManager INSTANCE = new ImageLoaderManager();

    public static ImageLoaderManager getInstance() {
        return INSTANCE;
    }

    public void load(final String url, final FileConfig config, final Callback callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    File file = config.getFile(DeviceInfo.hash(url));
                    if (!file.exists()) {
                        download(url, file);
                    }
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bitmap == null) {
                        file.delete();
                    }
                } catch (Exception e) {
                    Logger.w(TAG, "load " + url + " failed", e);
                }
                if (callback != null) {
                    callback.onLoaded(url, bitmap);
                }
            }
        }, "image_load");
    }

    private static void download(String url, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File tmp = new File(file.getPath() + ".tmp");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("http " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            if (!tmp.renameTo(file)) {
                throw new java.io.IOException("rename " + tmp);
            }
        } finally {
            tmp.delete();
            connection.disconnect();
        }
    }
}
