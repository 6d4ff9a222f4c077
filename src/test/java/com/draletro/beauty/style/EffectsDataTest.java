/*
 * Runs the effect data pipeline against LoopbackServer's files. The app's start updates the
 * catalogue and downloads the default look 500001; the tests then drive updates, downloads,
 * unpacking bundled filters, loading show data and selection. That work runs off the main thread
 * and posts back to it, so every test waits through waitUntil, which checks a condition every 20
 * ms for up to 15 s while idling the main looper. The storages, settings and effect folder last
 * the whole process. setUp therefore waits for the start's state before each test and deletes
 * folder 101_1_d.
 */
package com.draletro.beauty.style;

import android.os.Environment;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.basic.filter.style.FilterManager;
import com.draletro.beauty.filter.FilterDownloader;
import com.draletro.beauty.filter.FilterLoader;
import com.draletro.beauty.filter.FilterSelector;
import com.draletro.beauty.filter.FilterShowDataLoader;
import com.draletro.beauty.filter.FilterUtils;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.config.UrlConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.EffectStorage;
import com.lemon.faceu.common.effect.StyleGroup;
import com.lemon.faceu.common.storage.UpdateData;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.sdk.utils.FileDeleter;
import com.lemon.faceu.stubs.server.LoopbackServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The effects data jobs (issue 3) from the app's start: catalogue update, effect download, bundled
 * filters, filter show data, default look and selected-filter queries, on the stand-in server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectsDataTest {
    /**
     * The shared AppContext, read once init has finished.
     */
    private AppContext core;

    @BeforeClass
    public static void startServer() throws Exception {
        LoopbackServer.start();
    }

    /** Waits for what the start sets going: both catalogue updates and the default look's download. */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LaunchApp.registerCameras();
        LaunchApp.waitForInitThread();
        core = AppContext.getInstance();
        // The start counts as done when settings 20204 and 20205 both hold 2, two filter groups
        // and one extra group are stored, effect 201 is in both storages and 500001 has status 3.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                EffectInfo look = core.getEffectStorage().getById(500001L);
                return core.getAccount().getSettings().getInt(20204, 0) == 2
                        && core.getAccount().getSettings().getInt(20205, 0) == 2
                        && core.getFilterGroupStorage().getAll().size() == 2
                        && core.getExtraGroupStorage().getAll().size() == 1
                        && core.getFilterStorage().getById(201L) != null
                        && core.getEffectStorage().getById(201L) != null
                        && look != null && look.getStatus() == 3;
            }
        });
        // The effect folder is the same for every test in this process: no earlier test's 101 is kept.
        FileDeleter.safeDeleteFile(new File(AppConfig.effectDir, "101_1_d"));
    }

    @Test
    public void startFillsTheCatalogueAndDownloadsTheDefaultLook() throws Exception {
        EffectInfo filter = core.getFilterStorage().getById(101L);
        assertEquals("warm", filter.getName());
        assertEquals(5, filter.getType());
        // The single extra group lists only effect 201.
        assertEquals(Collections.singletonList(201L), core.getExtraGroupStorage().getAll().get(0).getItems());
        EffectInfo look = core.getEffectStorage().getById(500001L);
        assertEquals(3, look.getLevel());
        // The downloaded look's unzip folder holds a glsl file.
        assertTrue(new File(look.getUnzipPath(), "glsl").isFile());
        List<String> requests = LoopbackServer.getInstance().requests();
        assertTrue(requests.contains("POST /effect/update"));
        assertTrue(requests.contains("GET /effects/500001.zip"));
    }

    @Test
    public void newerCatalogueAddsUpdatesAndTakesDownEffects() throws Exception {
        final List<String> events = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public boolean onEvent(Event event) {
                events.add(event.id);
                return false;
            }
        };
        EventBus.getInstance().register("EffectUpdateSuccessEvent", listener);
        try {
            // update_v3 answers with success (-1); the wait also holds until setting 20204 reads
            // 3.
            assertEquals(-1, update("effect/update_v3", 20204, 3));
        } finally {
            EventBus.getInstance().unregister("EffectUpdateSuccessEvent", listener);
        }
        EffectStorage effects = core.getEffectStorage();
        // Drops cached rows, so getById reads what the update stored.
        effects.releaseCache();
        EffectInfo added = effects.getById(102L);
        // New effect 102 gets sync state 1 and notify flag 1; effect 201, absent from the answer,
        // gets sync state 2.
        assertEquals(1, added.getSyncState());
        assertEquals(1, added.getNotifyFlag());
        EffectInfo newer = effects.getById(101L);
        assertEquals(2, newer.getVersion());
        // Moving from version 1 to 2 keeps 1 as the previous version.
        assertEquals(1, newer.getPreviousVersion());
        assertEquals(2, effects.getById(201L).getSyncState());
        // The default look stays online though the server left it out, and keeps its download.
        assertNotEquals(2, effects.getById(500001L).getSyncState());
        assertEquals(3, effects.getById(500001L).getStatus());
        assertEquals(1800000000000L, core.getAccount().getSettings().getLong(20209, 0));
        // Exactly one success event. The listener is removed in the finally block, so later tests
        // do not feed this list.
        assertEquals(Collections.singletonList("EffectUpdateSuccessEvent"), events);
    }

    @Test
    public void errorAnswersKeepTheCatalogue() throws Exception {
        long checked = core.getAccount().getSettings().getLong(20214, 0);
        // A key of -1 waits only for the answer. Error 1001 leaves the version and the checked
        // time as they were.
        assertEquals(1001, update("effect/none", -1, 0));
        assertEquals(2, core.getAccount().getSettings().getInt(20204, 0));
        assertEquals(checked, core.getAccount().getSettings().getLong(20214, 0));
        assertEquals(1, core.getEffectStorage().getById(101L).getVersion());
        // A version error waits a full interval before the next try.
        assertEquals(1003, update("effect/update_busy", -1, 0));
        // The busy answer, 1003, moves the checked time forward.
        assertTrue(core.getAccount().getSettings().getLong(20214, 0) > checked);
        assertEquals(2, core.getAccount().getSettings().getInt(20204, 0));
    }

    @Test
    public void downloadUnpacksTheZipAndMarksTheEffectReady() throws Exception {
        EffectStorage filters = core.getFilterStorage();
        download(filters, filters.getById(101L));
        EffectInfo ready = filters.getById(101L);
        assertEquals(3, ready.getStatus());
        // The folder is id_version_d under effectDir: effect 101 at version 1 unpacks to 101_1_d.
        assertEquals(new File(AppConfig.effectDir, "101_1_d").getPath(), ready.getUnzipPath());
        assertTrue(new File(ready.getUnzipPath(), "params").isFile());
        assertTrue(new File(ready.getUnzipPath(), "glsl").isFile());

        // A copy of 201 pointing at a zip the server lacks; the failed download saves status 2
        // under id 201.
        EffectInfo missing = new EffectInfo(filters.getById(201L));
        missing.setFileName("gone.zip");
        download(filters, missing);
        assertEquals(2, filters.getById(201L).getStatus());
    }

    @Test
    public void bundledFilterIsUnpackedFromTheAssets() throws Exception {
        // Key 28 lists the bundled filter ids, each followed by ';'.
        core.getSettings().setString(28, "101;");
        FilterManager.getInstance().initFilterData();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return core.getFilterStorage().getById(101L).getStatus() == 3;
            }
        });
        String folder = new File(AppConfig.effectDir, "101_1_d").getPath();
        assertEquals(folder, core.getFilterStorage().getById(101L).getUnzipPath());
        CameraParams data = FilterManager.getInstance().getFilterData(101L);
        assertEquals(folder, data.resPath);
        // The shader text equals the server's file for the same path.
        assertEquals(serverText("101/glsl"), data.fragmentShader);

        // An effect the app does not bundle reports a failure.
        final AtomicReference<Object> failed = new AtomicReference<>();
        // Effect 201 is not bundled, so the callback gets null params. It is recorded as "no data"
        // because a null reference would keep the wait going.
        new FilterLoader().load(core.getFilterStorage().getById(201L), 0, 0, new FilterLoader.LoadCallback() {
            @Override
            public void onFilterLoaded(long index, long id, CameraParams params) {
                failed.set(params == null ? "no data" : params);
            }
        });
        waitUntil(notNull(failed));
        assertEquals("no data", failed.get());
    }

    @Test
    public void showDataReadsTheFolderOrAsksForTheDownloadAgain() throws Exception {
        EffectInfo look = core.getEffectStorage().getById(500001L);
        // Show data for a ready effect carries the glsl text from its folder.
        assertEquals(serverText("500001/glsl"), showData(look).fragmentShader);

        FileDeleter.safeDeleteFile(new File(look.getUnzipPath()));
        // With the folder deleted, an empty shader is handed on.
        assertEquals("", showData(look).fragmentShader);
        // The loader hands on the empty data before it saves status 2, so the status is waited for.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return core.getEffectStorage().getById(500001L).getStatus() == 2;
            }
        });
    }

    @Test
    public void defaultLookIsRestoredAndSelectorCyclesTheLooks() throws Exception {
        // The row is rebuilt and downloaded again when it is not ready.
        EffectInfo look = core.getEffectStorage().getById(500001L);
        // Saving status 2 makes prepareDefaultStyle rebuild the row and download it again.
        look.setStatus(2);
        core.getEffectStorage().save(look);
        StyleManager.prepareDefaultStyle(UrlConfig.effectResourcePrefix);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return core.getEffectStorage().getById(500001L).getStatus() == 3;
            }
        });

        StyleGroup looks = new StyleGroup();
        looks.id = 15;
        looks.setEffects(core.getEffectStorage().getByIds(Arrays.asList(101L, 201L, 500001L)));
        List<EffectInfo> list = looks.getEffectList();
        FilterSelector selector = new FilterSelector(looks, false);
        // Each step's loader runs on its own, so its callback is kept under its position.
        final Map<Integer, CameraParams> selected = new ConcurrentHashMap<>();
        selector.setCallback(new FilterSelector.SelectCallback() {
            @Override
            public void onSelected(int position, long id, CameraParams data, EffectInfo info, boolean fromSelect) {
                selected.put(position, data);
            }
        });
        // From the start, next selects position 1 and previous returns to 0. Previous again wraps
        // to the last position, 2.
        assertEquals((long) list.get(1).getEffectId(), selector.selectNext());
        assertEquals((long) list.get(0).getEffectId(), selector.selectPrevious());
        assertEquals((long) list.get(2).getEffectId(), selector.selectPrevious());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return selected.containsKey(2);
            }
        });
        // Position 2's callback carries the id of that effect.
        assertEquals((long) list.get(2).getEffectId(), selected.get(2).filterId);
    }

    @Test
    public void selectedFilterQueriesNameEachCategory() throws Exception {
        // Nothing selected: every category is the default, and ids come from the last saved list.
        assertEquals("默认", FilterUtils.collectSelectedNames(null).get("滤镜"));
        new FilterUpdateExecutor().saveEffectIds(Arrays.asList(201L, 101L));
        // From the saved list 201, 101, the type 5 query returns 101, the only type 5 filter.
        assertEquals("101", FilterUtils.getSelectedIdByType(5));

        new FilterUpdateExecutor().saveFilterIds(Collections.singletonList(101L));
        // The makeup selection uses the same form: ids each followed by ';'.
        core.getAccount().getSettings().setString("user_makeups_select_id", "201;");
        Map<String, String> names = FilterUtils.collectSelectedNames(new HashMap<String, String>());
        assertEquals("warm", names.get("滤镜"));
        assertEquals("201", names.get("口红"));
        assertEquals("201", FilterUtils.getSelectedIdByType(6));
        // Filter 101 is stored at version 1.
        assertEquals("1", FilterUtils.getSelectedVersionByType(5));
    }

    /** Runs an effect catalogue update against the given server path; -1 for success, else the error. */
    private int update(String path, final int versionKey, final int version) throws Exception {
        EffectUpdateExecutor executor = new EffectUpdateExecutor();
        // Points the executor at the given path under the base URL.
        executor.updateUrl = UrlConfig.getBaseUrl() + path;
        final AtomicReference<Object> result = new AtomicReference<>();
        executor.setUpdateListener(new BaseUpdateExecutor.UpdateListener() {
            @Override
            public void onSuccess(UpdateData data) {
                // Success is recorded as -1, so the result is always an Integer.
                result.set(-1);
            }

            @Override
            public void onError(int error) {
                result.set(error);
            }
        });
        executor.requestUpdate();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A negative versionKey waits for the answer alone; otherwise it also waits for
                // the stored version to match.
                return result.get() != null && (versionKey < 0
                        || core.getAccount().getSettings().getInt(versionKey, 0) == version);
            }
        });
        return (Integer) result.get();
    }

    private void download(EffectStorage storage, EffectInfo info) throws Exception {
        final AtomicReference<Object> done = new AtomicReference<>();
        FilterDownloader downloader = new FilterDownloader(new FilterDownloader.DownloadCallback() {
            @Override
            public void onDownloadFinished() {
                done.set(true);
            }
        });
        downloader.setStorage(storage);
        downloader.download(UrlConfig.effectResourcePrefix, info, info.getType());
        // The download test waits here for both the good and the missing zip, so
        // onDownloadFinished is relied on to fire in both cases.
        waitUntil(notNull(done));
    }

    private CameraParams showData(EffectInfo info) throws Exception {
        final AtomicReference<CameraParams> data = new AtomicReference<>();
        new FilterShowDataLoader(info, 0L, info.getEffectId(), new FilterShowDataLoader.FilterLoadCallback() {
            @Override
            public void onFilterDataReady(long sourceType, long filterId, CameraParams params) {
                data.set(params);
            }
        }).requestShowData();
        waitUntil(notNull(data));
        return data.get();
    }

    private static String serverText(String path) throws Exception {
        // Reads the expected text from the server's data folder, relative to the working
        // directory.
        return FileDeleter.readText(new FileInputStream(new File("stubs/server-data/effects", path)));
    }

    private static Callable<Boolean> notNull(final AtomicReference<?> ref) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ref.get() != null;
            }
        };
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            // Fails with "timed out" once 15 s have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idles before sleeping, so callbacks posted to the main thread run between checks.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
