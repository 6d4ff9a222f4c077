package com.draletro.beauty.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads an icon for the filter lists: a local file path, or an http(s) url fetched directly.
 * Runs on the caller's thread; null when the icon cannot be had.
 */
class BitmapFetcher {
    static Bitmap fetch(String path) {
        // Null or empty gives null.
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(path).openConnection();
                // Each of connect and read may take up to 10 s, on the caller's thread; Android
                // refuses network calls on the main thread.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Any status other than 200 gives null.
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    // decodeStream gives null for data it cannot decode.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return BitmapFactory.decodeFile(path.startsWith("file://") ? path.substring(7) : path);
    }
}
