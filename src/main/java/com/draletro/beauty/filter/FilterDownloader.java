/*
 * Downloads an effect's zip, unpacks it and records the outcome in an effect store, reporting
 * progress through the optional callback. start picks the store, builds the url and file names,
 * marks the effect loading and hands the url to a download manager shared by every instance. A
 * failed download deletes the zip and finishes as failed. A finished one is unpacked on a single
 * worker thread, after which finish records success or failure and calls onComplete and
 * onDownloadFinished on that worker thread.
 */
package com.draletro.beauty.filter;

import com.lemon.download.core.DownloadListener;
import com.lemon.download.core.DownloadManager;
import com.lemon.download.core.RouteException;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.EffectStorage;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one effect zip from the catalogue server, unpacks it into
 * effectDir/&lt;id&gt;_&lt;version&gt;_d and records the result in the effect's store: status and level 1
 * while it runs, then 3 with the unzip path, or 2 when it failed.
 */
public class FilterDownloader {
    private static final String TAG = "FilterDownloader";

    /**
     * Download progress. onStart and onDownloadUpdated come when the effect is marked loading;
     * onComplete and onDownloadFinished when it is ready or failed (read the store for which).
     */
    public interface DownloadCallback {
        default void onStart() {
        }

        default void onDownloadUpdated() {
        }

        default void onComplete() {
        }

        default void onDownloadFinished() {
        }
    }

    private static DownloadManager downloadManager;
    /**
     * One thread shared by all instances, so unpacks run one after another.
     */
    private static final ExecutorService unpackExecutor = Executors.newSingleThreadExecutor();

    private final DownloadCallback callback;
    /**
     * Null until setStorage is called; start then looks the store up by the effect's id.
     */
    private EffectStorage storage;

    public FilterDownloader(DownloadCallback callback) {
        this.callback = callback;
    }

    /** The store the effect's state is written to; by default the store that holds the effect. */
    public void setStorage(EffectStorage storage) {
        this.storage = storage;
    }

    /**
     * Synchronized so concurrent first calls create only one manager; its cache folder is
     * effect_download under the app's cache dir.
     */
    private static synchronized DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            File cache = new File(AppContext.getInstance().getContext().getCacheDir(), "effect_download");
            downloadManager = new DownloadManager(cache.getAbsolutePath(), false, null);
        }
        return downloadManager;
    }

    /** Same as start; the first argument is the url prefix of the effect files. */
    public void download(String prefix, EffectInfo info, int type) {
        start(prefix, info, type);
    }

    public void start(String prefix, final EffectInfo info, int type) {
        // The store is chosen once here, and both the loading and the final state go to it.
        final EffectStorage target = storage != null ? storage : findStorage(info.getId());
        final String url = buildUrl(prefix, info);
        // Names carry id and version, e.g. id 12 version 3 gives 12_3.zip and folder 12_3_d, so a
        // new version never reuses an old folder.
        final File zipFile = new File(AppConfig.effectDir, info.getId() + "_" + info.getVersion() + ".zip");
        final File unzipDir = new File(AppConfig.effectDir, info.getId() + "_" + info.getVersion() + "_d");
        // Makes sure effectDir exists before the manager writes the zip into it.
        zipFile.getParentFile().mkdirs();

        saveState(target, info, 1, 1, null);
        if (callback != null) {
            callback.onStart();
            callback.onDownloadUpdated();
        }
        Logger.i(TAG, "download effect %d type %d from %s", info.getId(), type, url);

        getDownloadManager().download(url, zipFile.getAbsolutePath(), false, new DownloadListener() {
            @Override
            public void onError(RouteException e) {
                Logger.e(TAG, "download of " + url + " failed: " + e.getMessage());
                // Drops any partial zip so a retry starts clean.
                zipFile.delete();
                finish(target, info, null);
            }

            @Override
            public void onProgress(long received, long total) {
            }

            @Override
            public void onComplete(long elapsed, long size) {
                // Moves the unpack off the download manager's callback thread onto the shared
                // worker thread.
                unpackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        finish(target, info, unpack(zipFile, unzipDir));
                    }
                });
            }
        });
    }

    /**
     * An absolute http or https url is used as is. Otherwise the name is the url, else the file
     * name, else id.zip, and it is joined to the prefix with a slash added only when neither side
     * has one: prefix "a/b" and name "x.zip" give "a/b/x.zip", and a null prefix gives "/x.zip".
     */
    static String buildUrl(String prefix, EffectInfo info) {
        String url = info.getUrl();
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        String name = url != null ? url : info.getFileName();
        if (name == null || name.length() == 0) {
            name = info.getId() + ".zip";
        }
        if (prefix == null) {
            prefix = "";
        }
        return prefix.endsWith("/") || name.startsWith("/") ? prefix + name : prefix + "/" + name;
    }

    /**
     * Unpacks the zip and indexes its resource file; returns the folder holding the effect's files,
     * or null on failure. A zip that holds one folder is entered.
     */
    static String unpack(File zipFile, File unzipDir) {
        try {
            // Clears an earlier unpack of the same version so none of its files remain.
            if (unzipDir.exists()) {
                deleteTree(unzipDir);
            }
            InputStream in = new FileInputStream(zipFile);
            try {
                FilterResourceHelper.unzip(in, unzipDir);
            } finally {
                in.close();
            }
            File folder = unzipDir;
            File[] files = folder.listFiles();
            // A zip holding only one top-level folder is entered, e.g. a zip of only "look/" gives
            // the path ending in _d/look.
            if (files != null && files.length == 1 && files[0].isDirectory()) {
                folder = files[0];
            }
            String path = folder.getAbsolutePath();
            // Only a folder with a params file is analyzed; if that analysis fails, the effect
            // counts as failed.
            if (new File(folder, "params").exists() && !FilterResourceHelper.analyzeFilterFolder(path)) {
                Logger.e(TAG, "analyze of " + path + " failed");
                return null;
            }
            return path;
        } catch (Exception e) {
            Logger.e(TAG, "unzip of " + zipFile + " failed", e);
            return null;
        } finally {
            // Runs on every outcome, including the early return, so the zip never outlives the
            // unpack.
            zipFile.delete();
        }
    }

    /**
     * Depth first, so each directory is empty before it is deleted; listFiles gives null for a
     * plain file.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * A non-null path means success: status and level 3 with the path; null means status and level
     * 2.
     */
    private void finish(EffectStorage target, EffectInfo info, String unzipPath) {
        if (unzipPath != null) {
            saveState(target, info, 3, 3, unzipPath);
        } else {
            saveState(target, info, 2, 2, null);
        }
        if (callback != null) {
            callback.onComplete();
            callback.onDownloadFinished();
        }
    }

    /**
     * Sets the state on the caller's info, and on the store's own record of the same id when there
     * is one, saving that record; otherwise info itself is saved. A null unzipPath keeps any path
     * already recorded.
     */
    private static void saveState(EffectStorage target, EffectInfo info, int status, int level, String unzipPath) {
        info.setStatus(status);
        info.setLevel(level);
        if (unzipPath != null) {
            info.setUnzipPath(unzipPath);
        }
        EffectInfo stored = target.getById(info.getId());
        if (stored == null) {
            target.save(info);
            return;
        }
        stored.setStatus(status);
        stored.setLevel(level);
        if (unzipPath != null) {
            stored.setUnzipPath(unzipPath);
        }
        target.save(stored);
    }

    /**
     * Checks the effect, filter and extra effect stores in that order; the first holding the id
     * wins, and the effect store is the fallback.
     */
    private static EffectStorage findStorage(long id) {
        AppContext context = AppContext.getInstance();
        if (context.getEffectStorage().getById(id) != null) {
            return context.getEffectStorage();
        }
        if (context.getFilterStorage().getById(id) != null) {
            return context.getFilterStorage();
        }
        if (context.getExtraEffectStorage().getById(id) != null) {
            return context.getExtraEffectStorage();
        }
        return context.getEffectStorage();
    }
}
