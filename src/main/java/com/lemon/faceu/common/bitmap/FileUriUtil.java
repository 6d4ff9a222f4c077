package com.lemon.faceu.common.bitmap;

import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.lemon.faceu.common.core.AppContext;

import java.io.File;

public class FileUriUtil {
    /**
     * 将文件转化成uri
     *
     * @param file 文件
     * @return uri
     */
    public static Uri getUriForFile(File file) {
        if (file == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(AppContext.getInstance().getContext(), "com.meiyanmeizhuangzipaixangji.com.provider", file);
        }

        return Uri.fromFile(file);
    }
}
