package com.draletro.beauty.filter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.config.FileConfig;
import com.lemon.faceu.common.effect.StyleGroup;
import com.lemon.faceu.sdk.thread.TaskExecutor;

/**
 * Fetches a filter group's tab icons (baseDir + iconUrl and baseDir + selectedIconUrl) off the
 * main thread and hands them back on it.
 */
public class IconLoader {

    public interface Callback {
        void onIconsLoaded(long id, Bitmap normal, Bitmap selected);

        void onIconLoadFailed(long id);
    }

    private final String baseDir;
    private final StyleGroup group;
    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public IconLoader(String baseDir, StyleGroup group, Callback callback) {
        // With a null base the urls are the group's own, with nothing in front.
        this.baseDir = baseDir != null ? baseDir : "";
        this.group = group;
        this.callback = callback;
    }

    public void start() {
        // The id and urls are read now on the caller's thread, so later changes to the group don't
        // affect this load.
        final long id = group.id;
        final String normalUrl = baseDir + group.iconUrl;
        final String selectedUrl = baseDir + group.selectedIconUrl;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap normal = fetch(normalUrl);
                final Bitmap selected = fetch(selectedUrl);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both icons or neither: one missing fails the group. The callback, which
                        // must not be null, always runs on the main thread.
                        if (normal == null || selected == null) {
                            callback.onIconLoadFailed(id);
                        } else {
                            callback.onIconsLoaded(id, normal, selected);
                        }
                    }
                });
            }
        }, "IconLoader");
    }

    /**
     * Fetches the icon and keeps a copy of a remote one in the default file cache under the hash of
     * its url, where AppContext.loadBitmap finds it on the next bind.
     */
    private static Bitmap fetch(String url) {
        Bitmap bitmap = BitmapFetcher.fetch(url);
        // Only remote icons are copied to the cache; a local path is already on disk.
        if (bitmap != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            File file = FileConfig.getDefaultConfig().getFile(DeviceInfo.hash(url));
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG ignores the quality value, so the copy is lossless whatever number is
                // passed.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                // A half-written copy is removed so a later bind does not find a broken file; the
                // fetched bitmap is still returned.
                file.delete();
            }
        }
        return bitmap;
    }
}
