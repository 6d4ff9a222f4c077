/*
 * Manages a built-in default style with id 500001. It makes sure a database row exists for the
 * style, starts a download when the row's status calls for one, and registers the style's strength
 * type. prepareDefaultStyle does the insert and then the download on an RxJava io thread, while
 * downloadPendingStyles can also be called on its own. A lazily created singleton separately keeps
 * a long value that isPonyTopic and isSyncDue both read.
 */
package com.draletro.beauty.style;

import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.storage.FilterStrengthStore;
import com.draletro.beauty.filter.FilterDownloader;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 风格管理器
 */
public class StyleManager {

    private static StyleManager sInstance;
    private long lastSyncTime;

    public void setLastSyncTime(long time) {
        lastSyncTime = time;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    private StyleManager() {
    }

    /**
     * Creates the instance on first use. The second null check inside the lock stops two threads
     * that both passed the outer check from each creating an instance.
     */
    public static StyleManager getInstance() {
        if (sInstance == null) {
            synchronized (StyleManager.class) {
                if (sInstance == null) {
                    sInstance = new StyleManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Whether the current look (the id kept as the sync time) is the "pony" topic style.
     */
    public boolean isPonyTopic() {
        // A missing effect or a missing display name gives false instead of throwing.
        EffectInfo info = AppContext.getInstance().getEffectStorage().getById(getLastSyncTime());
        return info != null && info.getDisplayName() != null && info.getDisplayName().contains("pony");
    }

    public long getRetryCount() {
        return 10;
    }

    public boolean isSyncDue() {
        long lastTime = getLastSyncTime();
        // False only when the stored value is 0 or exactly 5000000; any other value, including a
        // negative one, gives true.
        return lastTime != 5000000 && lastTime != 0;
    }

    public static void prepareDefaultStyle(final String cityCode) {
        // Observable.just(1) with subscribeOn(io) runs the map body once on a background thread,
        // so the caller returns before the database work happens.
        io.reactivex.Observable
                .just(1)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new io.reactivex.functions.Function<Integer, Object>() {
                    @Override
                    public Object apply(Integer value) throws Exception {
                        List<EffectInfo> infoList = new ArrayList<>();
                        EffectInfo defaultStyle = AppContext.getInstance().getEffectDao().getById(500001L);
                        // An existing row is kept as it is only when its status is 3 and its
                        // version is 1 or lower. Otherwise a fresh version-1, type-15 row replaces
                        // it.
                        if (defaultStyle == null
                                || defaultStyle.getStatus() != 3
                                || defaultStyle.getVersion() > 1) {
                            defaultStyle = new EffectInfo();
                            defaultStyle.setId(500001L);
                            defaultStyle.setFileName("500001.zip");
                            defaultStyle.setDisplayName(AppContext.getInstance().getContext().getString(R.string.str_style_charisma));
                            defaultStyle.setVersion(1);
                            defaultStyle.setType(15);
                            infoList.add(defaultStyle);
                        }
                        if (infoList.size() > 0) {
                            // The size check means the writable database is opened only when a
                            // fresh row was built.
                            SQLiteDatabase db = AppContext.getInstance().getDatabaseHelper().getWritableDatabase();
                            AppContext.getInstance().getEffectDao().insertInTransaction(db, infoList);
                        }
                        // Runs after the insert on the same background thread, so the lookup
                        // inside sees the row written above.
                        downloadPendingStyles(cityCode);
                        return 1;
                    }
                }).subscribe();
    }

    public static void downloadPendingStyles(String cityCode) {
        List<Long> ids = new ArrayList<>();
        ids.add(500001L);
        List<EffectInfo> effectInfoList = AppContext.getInstance().getEffectDao().getByIds(ids);
        // Only statuses 0, 2 and 4 start a download. Others are skipped, including 3, the status
        // that lets prepareDefaultStyle keep an existing row.
        for (EffectInfo styleInfo : effectInfoList) {
            if (styleInfo != null && (styleInfo.getStatus() == 0
                    || styleInfo.getStatus() == 2
                    || styleInfo.getStatus() == 4)) {
                // Each download gets its own FilterDownloader with a callback that does nothing,
                // so its start and completion are not observed here.
                FilterDownloader downloader = new FilterDownloader(new NoopCallback());
                downloader.download(cityCode, styleInfo, styleInfo.getType());
            }
        }
    }

    public static void registerDefaultStyleType() {
        HashMap<Integer, Integer> customTypes = new HashMap<>();
        // Maps effect id 500001 to type 15, the same type prepareDefaultStyle gives the default
        // row.
        customTypes.put(500001, 15);
        FilterStrengthStore.getInstance().putCustomStrengths(customTypes);
    }

    static class NoopCallback implements FilterDownloader.DownloadCallback {
        @Override
        public void onStart() {
        }

        @Override
        public void onComplete() {
        }
    }
}
