/*
 * Downloads queued effects one at a time and marks each one, once stored as ready, as updated
 * silently. Two queues are kept in step: each call to enqueue adds one notify flag per effect.
 * Only one download runs at a time. The completion callback of each download pulls the next entry,
 * so the chain runs until both queues are empty. The running flag lets a later enqueue join the
 * chain instead of starting a second one.
 */
package com.resource.download.effect.core.task.silent;

import com.draletro.beauty.filter.FilterDownloader;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.EffectStorage;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Downloads, one after the other, the effects the server asked to update without the user's tap,
 * into the given store. Effects queued with notify get their notify flag set once ready, so the
 * panel shows them as new.
 */
public class SilentDownloadTask {
    private static final String TAG = "SilentDownloadTask";

    private final String prefix;
    private final EffectStorage storage;
    /**
     * Holds the effects waiting to download; index n here pairs with index n in notifyQueue.
     */
    private final ArrayDeque<EffectInfo> queue = new ArrayDeque<>();
    private final ArrayDeque<Boolean> notifyQueue = new ArrayDeque<>();
    /**
     * True while a download started by next() has not yet completed; it is read and written only
     * under this object's lock.
     */
    private boolean running;

    public SilentDownloadTask(String prefix, EffectStorage storage) {
        this.prefix = prefix;
        this.storage = storage;
    }

    public synchronized void enqueue(List<EffectInfo> effects, boolean notify) {
        for (EffectInfo info : effects) {
            queue.add(info);
            notifyQueue.add(notify);
        }
        // While a download is running, the new entries are picked up when that download completes.
        if (!running) {
            next();
        }
    }

    private synchronized void next() {
        final EffectInfo info = queue.poll();
        final Boolean notify = notifyQueue.poll();
        // An empty queue ends the chain. A later enqueue restarts it, because running is now
        // false.
        if (info == null) {
            running = false;
            return;
        }
        running = true;
        Logger.i(TAG, "silent download of effect %d", info.getEffectId());
        FilterDownloader downloader = new FilterDownloader(new FilterDownloader.DownloadCallback() {
            @Override
            public void onComplete() {
                EffectInfo saved = storage.getById(info.getId());
                // The record is only changed when the store holds it with status 3; otherwise it
                // is left as is, but the chain still moves on.
                if (saved != null && saved.getStatus() == 3) {
                    saved.setUpdateSubtype(0);
                    saved.setAutoUpdateState(1);
                    if (Boolean.TRUE.equals(notify)) {
                        saved.setNotifyFlag(1);
                    }
                    storage.save(saved);
                }
                // Called on every completion, whatever the result, so one failed effect does not
                // stall the rest of the queue.
                next();
            }
        });
        downloader.setStorage(storage);
        downloader.start(prefix, info, info.getType());
    }
}
