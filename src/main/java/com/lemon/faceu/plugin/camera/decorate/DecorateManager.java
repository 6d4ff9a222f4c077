/*
 * Holds one snapshot bitmap taken from a DisplayRenderer and lets callers block until it exists.
 * prepare stores the renderer and clears the ready flag, then startLoadContent queues a background
 * task that reads the renderer's bitmap, masks it when the current grid is split, drops the
 * renderer and wakes waiters through a shared lock. onInitFailed instead makes a blank
 * screen-sized bitmap and marks it ready. getTakePictureBitmap returns a blank bitmap at once when
 * init has not succeeded, and otherwise waits for the task. A second bitmap field is a plain
 * holder set and read by callers.
 */
package com.lemon.faceu.plugin.camera.decorate;

import android.graphics.Bitmap;

import com.lemon.faceu.common.bitmap.BitmapShapes;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.plugin.camera.grid.GridInfo;
import com.lemon.faceu.plugin.camera.grid.GridManager;
import com.lemon.faceu.sdk.thread.TaskExecutor;
import com.lemon.faceu.sdk.utils.Logger;
import com.lm.fucamera.display.DisplayRenderer;

public class DecorateManager {
    static DecorateManager instance;
    /**
     * Monitor for the wait/notify handshake between the loader task or onInitFailed and
     * waitForBitmap.
     */
    private final Object lock = new Object();

    /**
     * Read without the lock at the top of the loader task, and written under the lock just before
     * notifyAll.
     */
    private volatile boolean bitmapReady = false;
    /**
     * Set by prepare and cleared by onInitFailed; it decides whether getTakePictureBitmap blocks
     * or returns a blank bitmap at once.
     */
    boolean initSucceeded = false;

    Bitmap takePictureBitmap;
    Bitmap bitmap;

    DisplayRenderer renderer;

    public static DecorateManager getInstance() {
        if (instance == null) {
            synchronized (DecorateManager.class) {
                if (instance == null) {
                    instance = new DecorateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before startLoadContent, because the task dereferences renderer. Clearing
     * bitmapReady makes later waiters block until the new snapshot arrives.
     */
    public void prepare(DisplayRenderer renderer) {
        initSucceeded = true;
        bitmapReady = false;
        this.renderer = renderer;
    }

    public void startLoadContent() {
        if (initSucceeded) {
            TaskExecutor.remove(mRunnable);
            TaskExecutor.execute(mRunnable, "init bitmap holder");
        } else {
            Logger.i("DecorateManager", "start load content, but init failed");
        }
    }

    public void onInitFailed() {
        Logger.i("DecorateManager", "DecorateManager init failed");
        initSucceeded = false;

        // Blank ARGB_4444 bitmap at full screen size, so any waiter gets a non-null result instead
        // of a snapshot.
        takePictureBitmap = Bitmap.createBitmap(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight(), Bitmap.Config.ARGB_4444);

        renderer = null;

        // Setting the flag and calling notifyAll under the same lock means a thread in
        // waitForBitmap either sees the flag before waiting or is woken afterwards.
        synchronized (lock) {
            bitmapReady = true;
            lock.notifyAll();
        }
    }

    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the work when onInitFailed has already supplied a bitmap; renderer is null in
            // that case.
            if (!bitmapReady) {
                takePictureBitmap = renderer.getBitmap();

                BitmapShapes.Placement placement = null;
                GridInfo grid = GridManager.getInstance().getCurrentGrid();
                if ((grid != null) && grid.isSplit()) {
                    // For a split grid the snapshot is replaced by a masked copy with its
                    // placement at the origin; half the snapshot width is passed along, so 1080
                    // pixels gives 540.
                    placement = new BitmapShapes.Placement(0, 0, 16);
                    takePictureBitmap = BitmapShapes.applyMask(takePictureBitmap, placement, takePictureBitmap.getWidth() / 2, -1, true);
                }

                // The renderer is released after one snapshot, so prepare must run again before
                // another load.
                renderer = null;

                synchronized (lock) {
                    bitmapReady = true;
                    lock.notifyAll();
                }
            }
        }
    };

    void waitForBitmap() {
        synchronized (lock) {
            // Waits until the bitmap is ready; only an interrupt returns early.
            while (!bitmapReady) {
                try {
                    Logger.i("DecorateManager", "get take picture, waiting");
                    // wait releases the lock so the loader can set the flag; the loop re-checks
                    // the flag after every wakeup.
                    lock.wait();
                } catch (InterruptedException e) {
                    Logger.e("DecorateManager", "interrupt when wait finish");
                    return;
                }
            }
        }
    }

    public Bitmap getTakePictureBitmap() {
        if (!initSucceeded) {
            // Created once and then reused, so repeated calls before init return the same blank
            // bitmap.
            if (takePictureBitmap == null) {
                takePictureBitmap = Bitmap.createBitmap(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight(), Bitmap.Config.ARGB_4444);
            }
            Logger.i("DecorateManager", "get take picture bitmap before init");
            return takePictureBitmap;
        } else {
            waitForBitmap();
            return takePictureBitmap;
        }
    }

    public void setBitmap(Bitmap bm) {
        bitmap = bm;
    }

    /**
     * return {@link #bitmap}
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Only drops the two references; it neither recycles the bitmaps nor resets the ready or init
     * flags.
     */
    public void clearBitmaps() {
        takePictureBitmap = null;
        bitmap = null;
    }

    public void release() {
        clearBitmaps();
    }
}
