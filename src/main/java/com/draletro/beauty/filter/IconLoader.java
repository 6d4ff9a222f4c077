package com.draletro.beauty.filter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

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
        this.baseDir = baseDir != null ? baseDir : "";
        this.group = group;
        this.callback = callback;
    }

    public void start() {
        final long id = group.id;
        final String normalUrl = baseDir + group.iconUrl;
        final String selectedUrl = baseDir + group.selectedIconUrl;
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap normal = BitmapFetcher.fetch(normalUrl);
                final Bitmap selected = BitmapFetcher.fetch(selectedUrl);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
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
}
