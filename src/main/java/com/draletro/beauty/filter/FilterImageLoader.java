/*
 * Loads a filter item's two icons on a background task and sets them on the view on the main
 * thread. start calls onLoadStart on the caller's thread, fetches the normal icon and, when
 * needed, the selected one, then posts the result back. Bitmaps are set only while the view's
 * filter_id_key tag still equals this loader's id. onLoadSuccess fires whenever the normal icon
 * loaded, even if the view was rebound and nothing was set.
 */
package com.draletro.beauty.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.draletro.beauty.uimodule.view.TwoFaceImageView;
import com.lemon.faceu.sdk.thread.TaskExecutor;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * Loads the normal and selected icon of one filter item off the main thread and puts them on the
 * view, unless the view has been rebound to another filter id meanwhile.
 */
public class FilterImageLoader {

    public interface LoadListener {
        void onLoadSuccess();

        void onLoadStart();

        void onLoadFailed();
    }

    private final TwoFaceImageView imageView;
    private final long id;
    private final String solidPath;
    private final String selectPath;
    private final LoadListener listener;
    /**
     * Bound to the main looper, so the result runnable may touch the view.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FilterImageLoader(Context context, TwoFaceImageView imageView, long id, String solidPath,
                             String selectPath, LoadListener listener) {
        this.imageView = imageView;
        this.id = id;
        this.solidPath = solidPath;
        this.selectPath = selectPath;
        this.listener = listener;
    }

    public void start() {
        if (listener != null) {
            listener.onLoadStart();
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap normal = BitmapFetcher.fetch(solidPath);
                // A null selected path, or one equal to the solid path, reuses the normal bitmap
                // instead of a second fetch.
                final Bitmap selected = selectPath != null && !selectPath.equals(solidPath)
                        ? BitmapFetcher.fetch(selectPath) : normal;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Failure depends only on the normal icon.
                        if (normal == null) {
                            if (listener != null) {
                                listener.onLoadFailed();
                            }
                            return;
                        }
                        Object tag = imageView.getTag(R.id.filter_id_key);
                        // The tag is read on the main thread after the fetch, so a view bound to
                        // another id meanwhile keeps its current bitmaps.
                        if (tag instanceof Long && (Long) tag == id) {
                            imageView.setBitmaps(normal, selected);
                        }
                        if (listener != null) {
                            listener.onLoadSuccess();
                        }
                    }
                });
            }
        }, "FilterImageLoader");
    }
}
