package com.draletro.beauty.basic.filter.style;

import com.draletro.beauty.filter.FilterLoader;
import com.draletro.beauty.filter.FilterShowDataLoader;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.EffectStorage;
import com.lemon.faceu.common.format.TimeFormatter;
import com.lemon.faceu.common.storage.FilterStrengthStore;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilter;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the shader data of the selected filters ready for the camera. At start, initFilterData
 * loads each selected filter (config key 28, ";"-joined ids): an effect already downloaded is read
 * from its folder, one bundled with the app is unpacked from the assets; a bundled filter that
 * loads is recorded as ready in the filter and the effect store.
 */
public class FilterManager {
    private static final String TAG = "FilterManager";

    private static FilterManager instance;

    /** The application's core this was made for: a new application (a new start) gets its own. */
    private final AppContext core = AppContext.getInstance();
    private final Map<Long, CameraParams> filterData = new LinkedHashMap<>();

    public static synchronized FilterManager getInstance() {
        // Compared by identity. A new AppContext gets a fresh manager, so data loaded for an
        // earlier application is never served.
        if (instance == null || instance.core != AppContext.getInstance()) {
            instance = new FilterManager();
        }
        return instance;
    }

    public FilterStrengthStore getStrengthManager() {
        return FilterStrengthStore.getInstance();
    }

    /** The ids of the selected filters, in their saved order. */
    List<Long> getSelectedFilterIds() {
        List<Long> ids = new ArrayList<>();
        // For example "12;;-3;40" gives [12, 40]: empty parts and parts parsed to 0 or less are
        // dropped. An empty setting gives no ids.
        String content = AppContext.getInstance().getSettings().getString(28, "");
        for (String part : content.split(";")) {
            if (!StringUtils.isEmpty(part)) {
                long id = StringUtils.parseLong(part, -1);
                if (id > 0) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    public void initFilterData() {
        List<Long> ids = getSelectedFilterIds();
        Logger.i(TAG, "init filter data for %d selected filters", ids.size());
        for (int i = 0; i < ids.size(); i++) {
            // The position in the saved order is the index. Return values are ignored, so an
            // unknown filter is only logged.
            loadFilter(ids.get(i), i, null);
        }
    }

    /**
     * Loads one filter's data; returns false when the effect is unknown or has nothing to load.
     * onReady (may be null) runs on the loading thread once the data is kept.
     */
    public boolean loadFilter(final long id, int index, final Runnable onReady) {
        AppContext context = AppContext.getInstance();
        EffectStorage storage = context.getFilterStorage();
        // Looked up in the filter store first, then in the effect store.
        EffectInfo info = storage.getById(id);
        if (info == null) {
            storage = context.getEffectStorage();
            info = storage.getById(id);
        }
        if (info == null) {
            Logger.w(TAG, "selected filter %d is unknown", id);
            return false;
        }
        // A downloaded effect is read from its folder. The callback's filterId, not id, keys the
        // data that is kept.
        if (isDownloaded(info)) {
            new FilterShowDataLoader(info, 0L, id, new FilterShowDataLoader.FilterLoadCallback() {
                @Override
                public void onFilterDataReady(long sourceType, long filterId, CameraParams data) {
                    putFilterData(filterId, data);
                    if (onReady != null) {
                        onReady.run();
                    }
                }
            }).requestShowData();
            return true;
        }
        // The effect is not downloaded and has no zip name, so there is nothing bundled to unpack.
        if (StringUtils.isEmpty(info.getZipName())) {
            return false;
        }
        new FilterLoader().load(info, index, index, new FilterLoader.LoadCallback() {
            @Override
            public void onFilterLoaded(long filterIndex, long resourceId, CameraParams data) {
                // A failed unpack keeps nothing, changes neither store and never runs onReady,
                // even though loadFilter has already returned true.
                if (data == null || StringUtils.isEmpty(data.resPath)) {
                    Logger.e(TAG, "bundled filter %d failed to load", id);
                    return;
                }
                putFilterData(id, data);
                // Ready in both stores: loadFilter reads the filter store, FilterShowDataLoader the
                // effect store.
                for (EffectStorage target : new EffectStorage[]{context.getFilterStorage(), context.getEffectStorage()}) {
                    EffectInfo stored = target.getById(id);
                    // Entries already at status 3 are not rewritten. Status 3 is what isDownloaded
                    // checks, and level 3 is what FilterInfo.isAvailable checks.
                    if (stored != null && stored.getStatus() != 3) {
                        stored.setStatus(3);
                        stored.setLevel(3);
                        stored.setUnzipPath(data.resPath);
                        target.save(stored);
                    }
                }
                if (onReady != null) {
                    onReady.run();
                }
            }
        });
        return true;
    }

    /** Whether the effect's files are there: stored as downloaded, and its folder on disk. */
    public static boolean isDownloaded(EffectInfo info) {
        // All three must hold. An effect at status 3 whose folder was deleted counts as not
        // downloaded, and loadFilter then tries its zip.
        return info.getStatus() == 3 && info.getFolderPath() != null && new File(info.getFolderPath()).exists();
    }

    synchronized void putFilterData(long id, CameraParams data) {
        // Synchronized with getFilterData because loader callbacks put from the loading thread. A
        // later load of the same id replaces the earlier data.
        filterData.put(id, data);
    }

    /** The loaded data of a filter, or null while it is not loaded. */
    public synchronized CameraParams getFilterData(long id) {
        return filterData.get(id);
    }

    // What CombineInfoBuilder hands over while it builds the camera chain: the reshape levels per
    // filter, the reshape and sticker filters the sliders act on, and whether the effect needs the
    // fallback chain.

    private final android.util.SparseArray<TimeFormatter.DeformParams> deformParams = new android.util.SparseArray<>();
    private PiFilter deformFilter;
    private PiFilter effectFilter;
    /**
     * -413 means no effect filter until setEffectFilter is called.
     */
    private long effectFilterId = -413L;
    private boolean needsFallback;
    private boolean previewMode = true;

    /** The reshape levels of a reshape filter; an id not seen yet gets all parts at 0. */
    public synchronized TimeFormatter.DeformParams getDeformParams(int filterId) {
        // Made on the first request and then kept, so every caller shares and changes the same
        // instance for a filter id.
        TimeFormatter.DeformParams params = deformParams.get(filterId);
        if (params == null) {
            params = new TimeFormatter.DeformParams();
            deformParams.put(filterId, params);
        }
        return params;
    }

    public synchronized void setDeformFilter(PiFilter filter) {
        deformFilter = filter;
    }

    public synchronized PiFilter getDeformFilter() {
        return deformFilter;
    }

    /** The sticker's effect filter and its effect id (-413 for none). */
    public synchronized void setEffectFilter(PiFilter filter, long effectId) {
        // The filter and its id are replaced together under one lock.
        effectFilter = filter;
        effectFilterId = effectId;
    }

    public synchronized PiFilter getEffectFilter() {
        return effectFilter;
    }

    public synchronized long getEffectFilterId() {
        return effectFilterId;
    }

    /** Set when the chosen effect cannot run on this device, so the camera uses its fallback. */
    public void setNeedsFallback(boolean needsFallback) {
        this.needsFallback = needsFallback;
    }

    public boolean isFallbackNeeded() {
        return needsFallback;
    }

    /** True while the chain draws the live preview; false for offline (album) rendering. */
    public boolean isPreviewMode() {
        return previewMode;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }
}
