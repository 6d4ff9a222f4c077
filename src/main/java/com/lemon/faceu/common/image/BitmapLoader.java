package com.lemon.faceu.common.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Loads a picture kept as a file in a folder.
 */
public class BitmapLoader {
    /**
     * The decoded picture {@code <dir>/<name>}, or null when it is missing or not a picture.
     */
    public static Bitmap loadBitmap(String dir, String name) {
        File file = new File(dir, name);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
