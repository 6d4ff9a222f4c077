/*
 * Frees disk space and drops stale records. start is the entry point: it does nothing unless
 * external storage is mounted, then runs the image, package, log and sticker-resource sweeps in a
 * fixed order, then wipes the temp directory. The image and package sweeps delete files before
 * removing the storage rows that pointed at them. Image cleanup is throttled by the static
 * lastCleanTime, and log cleanup by a persisted account setting.
 */
package com.draletro.beauty.data;

import android.os.Environment;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.model.StickerInfo;
import com.lemon.faceu.common.model.StickerPackage;
import com.lemon.faceu.common.storage2.ImgMsgInfo;
import com.lemon.faceu.common.storage2.MessageUtils;
import com.lemon.faceu.sdk.utils.DateUtils;
import com.lemon.faceu.sdk.utils.FileDeleter;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.advertisement.AdManager;

import java.io.File;
import java.util.Date;
import java.util.List;

public class CacheCleaner {
    /**
     * Static and held only in memory, so it is shared by all instances and resets to zero on
     * process restart; zero lets the first call in each process pass the one-day check.
     */
    static long lastCleanTime = 0;

    /**
     * Example: suppose there are three non-customer rows. If the first row's file deletes, the
     * second's is already missing and the third's delete fails, deleteNum ends at 1. The first two
     * rows are removed and the third stays for a later pass.
     */
    void deleteOldImages() {
        long nowTime = DeviceInfo.getCurrentTime();
        Logger.d("BackgroundTask", "go background callback, delimg, mLastTime:%d, mNowTime:%d",
                lastCleanTime, nowTime);
        // 24*3600*1000 is 86,400,000 ms, one day; the time is stored before the work starts.
        if (nowTime - lastCleanTime > 24*3600*1000) {
            lastCleanTime = nowTime;
            List<ImgMsgInfo> arrImgInfo = AppContext.getInstance().getAccount().getImageMsgStorage().getMsgInfosForDelete();
            int deleteNum = 0;
            for (int i = 0; i < arrImgInfo.size(); i++) {
                Logger.d("BackgroundTask", "delimg, imglocalid:%d, filepath:%s",
                        arrImgInfo.get(i).getImgLocalId(), arrImgInfo.get(i).getImagePath());
                File file = new File(arrImgInfo.get(i).getImagePath());
                // Customer-message files are deleted like others, but continue skips the check
                // below, so their rows are kept.
                if (file.isFile()) {
                    if (file.delete()) {
                        if (MessageUtils.isCustomerMsg(arrImgInfo.get(i))) {
                            Logger.d("BackgroundTask", "img msg is customer msg ,have no use for delete");
                            continue;
                        } else {
                            AppContext.getInstance().getAccount().getImageMsgStorage().deleteByImgLocalId(arrImgInfo.get(i).getImgLocalId());
                            deleteNum++;
                        }
                    }
                }
                // Removes rows whose file no longer exists, including files missing before this
                // pass; those are not counted in deleteNum. A path that exists but is not a
                // regular file, such as a directory, keeps its row.
                if (!file.exists()) {
                    if (MessageUtils.isCustomerMsg(arrImgInfo.get(i))) {
                        Logger.d("BackgroundTask", "img msg is customer msg ,have no use for delete");
                    } else {
                        AppContext.getInstance().getAccount().getImageMsgStorage().deleteByImgLocalId(arrImgInfo.get(i).getImgLocalId());
                    }
                }
            }
            Logger.d("BackgroundTask", "delimg, finish, count:%d", deleteNum);
        }
    }

    void deleteExpiredLogs() {
        File objLogDir = new File(AppConfig.logDir);
        File[] listLogs = objLogDir.listFiles();

        if (listLogs != null) {
            for (File log : listLogs) {
                String filename = log.getName();
                // && binds tighter than ||, so this matches Fu-prefixed .flog names, or any .xlog
                // name whatever its prefix.
                if (filename.startsWith("Fu") && filename.endsWith(".flog")
                    || filename.endsWith(".xlog")) {
                    Date logDate = DateUtils.parseLogDate("Fu", filename);
                    if (logDate != null) {
                        // older than five days
                        if (System.currentTimeMillis() - logDate.getTime() > 432000000L) {
                            // The delete runs while the log arguments are evaluated, so dropping
                            // this log call would drop the deletion too.
                            Logger.d("BackgroundTask", "delete log file %s, result: %b",
                                    filename, log.delete());
                        }
                    }
                }
            }
        }
    }


    /**
     * For each type-0 sticker it deletes the directory stickerResDir/<id>_<version>; for example,
     * id 12 at version 3 gives .../12_3. The sticker rows stay in storage.
     */
    void deleteOldResources() {
        List<StickerInfo> arrStickers = AppContext.getInstance().getStickerStorage().getAll();
        for (StickerInfo stickerInfo : arrStickers) {
            if (stickerInfo.getType() == 0) {
                String strResPath = AppConfig.stickerResDir + "/" + stickerInfo.getId() + "_" + stickerInfo.getVersion();
                IOUtil.deleteDirectory(strResPath);
            }
        }
    }

    void deleteStaleFiles() {
        if (AppContext.getInstance().getStickerStorage() == null)
            return;

        List<StickerPackage> packageList = AppContext.getInstance().getStickerStorage().getAllPackages();
        if (packageList.size() <= 0)
            return;

        for (StickerPackage stkPkg : packageList) {
            FileDeleter.safeDeleteFile(new File(stkPkg.getPrimaryPath()));
            FileDeleter.safeDeleteFile(new File(stkPkg.getSecondaryPath()));
        }
        AppContext.getInstance().getStickerStorage().deletePackages(packageList);
    }

    public void start() {
        // A read-only mount reports a different state, so it also returns here.
        if (!android.os.Environment.getExternalStorageState()
                .equals(android.os.Environment.MEDIA_MOUNTED)) {
            Logger.i("BackgroundTask", "sdcard is not mount");
            return;

        } else {
            deleteOldImages();
            deleteStaleFiles();

            // Key 20020 lives in persisted account settings, so unlike lastCleanTime this throttle
            // survives restarts.
            long lastDeleteLogTime = AppContext.getInstance().getAccount().getSettings().getLong(20020, 0);
            if (System.currentTimeMillis() - lastDeleteLogTime > 24*3600*1000) {
                AppContext.getInstance().getAccount().getSettings().setLong(20020, System.currentTimeMillis());
                deleteExpiredLogs();
            }

            // Key 13 in app-level settings starts at 0 and is set to 1 and flushed after the
            // sweep, so deleteOldResources runs once until that setting is cleared.
            if (AppContext.getInstance().getSettings().getInt(13, 0) == 0) {
                Logger.d("BackgroundTask", "first launch clear!");
                deleteOldResources();
                AppContext.getInstance().getSettings().setInt(13, 1);
                AppContext.getInstance().getSettings().flush();
            }

            IOUtil.deleteDirectory(AppConfig.tempDir);

            // Only the exact value 1 enables; 0, the default, and any other value disable.
            if (AppContext.getInstance().getAccount().getSettings().getInt(20085, 0) == 1) {
                AdManager.getInstance().applyEnabled();
            } else {
                AdManager.getInstance().applyDisabled();
            }

            Logger.i("BackgroundTask", "delete story count: " + AppContext.getInstance().getAccount().getStoryStorage().deleteStories());

        }
    }
}
