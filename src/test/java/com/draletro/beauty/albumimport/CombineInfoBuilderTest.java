/*
 * Checks how CombineInfoBuilder turns a map of selected camera params into the camera's
 * face-filter chain. Each selection ends up in a fixed slot, or is left out. The engine's native
 * calls are recorded by the FilterChainDrawTest shadow, so strength changes can be checked as
 * text. Effect folders are copied from test resources into the app's files folder, and a sticker
 * is made installed by saving an EffectInfo to the effect store. Shared singletons
 * (FilterStrengthStore, CompatConfig) are changed by the tests and reset in tearDown.
 */
package com.draletro.beauty.albumimport;

import android.util.SparseArray;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.basic.filter.style.FilterManager;
import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.storage.FilterStrengthStore;
import com.lemon.faceu.openglfilter.gpuimage.beauty.BeautyFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.BeautyParams;
import com.lemon.faceu.openglfilter.gpuimage.config.SpecialFilter;
import com.lemon.faceu.openglfilter.gpuimage.envfilter.EnvFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.FaceGroupFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.PersonFaceData;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilter;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.SegmentFilterGroup;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.plugin.camera.misc.ExtendedCameraParams;
import com.lemon.faceu.stubs.server.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.lemon.faceu.openglfilter.FilterChainDrawTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Job 2 of the GL effect framework: the camera's chain for a selection, built by
 * CombineInfoBuilder with the FilterManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilterChainDrawTest.EngineCalls.class)
public class CombineInfoBuilderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The app's boot talks to the stub server, so it must be up before the first test's
        // application starts.
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh application, so cameras and the init thread are handled again
        // before every test.
        LaunchApp.registerCameras();
        LaunchApp.waitForInitThread();
    }

    @After
    public void tearDown() {
        // Both are process-wide singletons that the tests change, so they are put back to 1 and
        // off for the next test.
        FilterStrengthStore.getInstance().setLastUpdate(1);
        CompatConfig.backgroundCompat.enabled = false;
    }

    @Test
    public void selectionBuildsBeautyWhiteningFilterStickerAndMakeupInTheirSlots() throws Exception {
        FilterManager manager = FilterManager.getInstance();
        FilterStrengthStore.getInstance().setLastUpdate(3);
        String colour = effectDir("colour_filter").getPath();
        SparseArray<CameraParams> selection = new SparseArray<>();
        // The selection keys are 1, 2, 3 and 16; the slots asserted below are 4, 22, 10 and 13 for
        // these four items, 1 for the base setting and 3 for the sticker.
        selection.put(1, beauty(11, 3));
        selection.put(2, beauty(12, 18));
        selection.put(3, pi(13, 3, 0, colour));
        selection.put(16, pi(14, 2, 6, colour));
        // install() stores effect 770101 with status 3 and returns its id, which build() takes as
        // the sticker to add.
        CombineInfo info = new CombineInfoBuilder(manager, false).build(selection, install(770101, effectDir("sticker_list")));

        PersonFaceData chain = info.faceFilterGroup;
        assertEquals(BeautyParams.class, chain.getFilter(1).getClass());
        assertEquals(FaceGroupFilter.class, chain.getFilter(3).getClass());
        BeautyFilter smoothing = (BeautyFilter) chain.getFilter(4);
        BeautyFilter whitening = (BeautyFilter) chain.getFilter(22);
        PiFilter filter = ((SegmentFilterGroup) chain.getFilter(10)).getPiFilter();
        PiFilter lips = ((SegmentFilterGroup) chain.getFilter(13)).getPiFilter();
        // Six slots in all: 1, 3, 4, 10, 13 and 22.
        assertEquals(6, chain.getFilterCount());
        assertEquals("11", smoothing.getId());
        assertEquals("12", whitening.getId());
        assertEquals(5, filter.getLevel());
        // The pi filters are keyed for the engine: colour filter and lips.
        FilterChainDrawTest.calls.clear();
        // Strength 50 reaches the engine as 0.5 and 20 as 0.2, as the recorded calls show.
        filter.setStrength(50);
        lips.setStrength(20);
        assertEquals("[percent Internal_Filter 0.5, percent Internal_Lips 0.2]", FilterChainDrawTest.calls.toString());

        // Drawn in slot order: base, sticker, smoothing, colour filter, lips, whitening.
        List<BaseFaceFilter> expected = new ArrayList<>();
        // getFilters() is expected to flatten the groups, giving each group's filters in place of
        // the group, in slot order.
        expected.add(chain.getFilter(1));
        expected.addAll(((FaceGroupFilter) chain.getFilter(3)).getFilters());
        expected.add(smoothing);
        expected.addAll(((SegmentFilterGroup) chain.getFilter(10)).getFilters());
        expected.addAll(((SegmentFilterGroup) chain.getFilter(13)).getFilters());
        expected.add(whitening);
        assertEquals(expected, chain.getFilters());

        // Strengths come from the strength store; the slider follows the selected kind (beauty).
        assertTrue(smoothing.isEnabled());
        // The slider's filter is the smoothing one. Strength 0 turns only that filter off, while
        // whitening stays enabled.
        assertSame(smoothing, FilterStrengthStore.getInstance().getFilter());
        FilterStrengthStore.getInstance().applyStrength(0);
        assertTrue(!smoothing.isEnabled() && whitening.isEnabled());
    }

    @Test
    public void failedOrDisabledSelectionsFallBackOrStayOut() throws Exception {
        // The folder is empty, so it holds no params file. mkdirs() returns false if the folder
        // already exists, which would fail the assertion.
        File noParams = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain_filter");
        assertTrue(noParams.mkdirs());
        CameraParams disabled = beauty(21, 3);
        disabled.enabled = false;
        // The copy is a plain CameraParams, not an ExtendedCameraParams, so the builder gives
        // nothing for it.
        CameraParams plainBeauty = new CameraParams(beauty(22, 18));
        SparseArray<CameraParams> selection = new SparseArray<>();
        selection.put(1, disabled);
        selection.put(2, plainBeauty);
        selection.put(3, pi(23, 3, 0, noParams.getPath()));
        selection.put(4, pi(24, 2, 7, noParams.getPath()));
        CompatConfig.backgroundCompat.enabled = true;
        CombineInfoBuilder builder = new CombineInfoBuilder(FilterManager.getInstance(), false);
        // The sticker id -413 is never installed in this test, and no sticker slot is expected.
        PersonFaceData chain = builder.build(selection, -413L).faceFilterGroup;

        // Without a pi2 params file: the colour filter falls back to an environment filter, a
        // makeup item and a plain (not extended) beauty item give nothing, a disabled item is
        // skipped; the compat background goes in slot 9.
        assertEquals(EnvFilter.class, chain.getFilter(10).getClass());
        assertNull(chain.getFilter(14));
        assertNull(chain.getFilter(22));
        assertNull(chain.getFilter(4));
        assertNull(chain.getFilter(3));
        assertEquals(SpecialFilter.class, chain.getFilter(9).getClass());
        // The base beauty setting is made once per builder.
        assertSame(chain.getFilter(1), builder.build(new SparseArray<CameraParams>(), -413L).faceFilterGroup.getFilter(1));
    }

    // ---- helpers ----

    private static ExtendedCameraParams beauty(int id, int subType) {
        // Every beauty item is category 1 and type 3, and it points at a "none" folder that is
        // never created.
        ExtendedCameraParams params = new ExtendedCameraParams();
        params.category = 1;
        params.subType = subType;
        params.filterId = id;
        params.type = 3;
        params.dirPath = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none").getPath();
        return params;
    }

    private static CameraParams pi(int id, int category, int subType, String dir) {
        CameraParams params = new CameraParams();
        params.category = category;
        params.subType = subType;
        params.filterId = id;
        // Category 3 gets type 5 and any other category gets type 6, matching the two pi
        // selections used above.
        params.type = category == 3 ? 5 : 6;
        params.dirPath = dir;
        return params;
    }

    private static File effectDir(String name) throws Exception {
        // Copies the resource tree under /effects/<name> into files/downloaded/<name> and returns
        // the copy.
        Path source = new File(CombineInfoBuilderTest.class.getResource("/effects/" + name).toURI()).toPath();
        Path target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloaded/" + name).toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(source.relativize(path).toString());
                // Files.walk gives a folder before its contents, so each folder exists before its
                // files are copied in. REPLACE_EXISTING lets a second call overwrite an earlier
                // copy.
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return target.toFile();
    }

    private static long install(long id, File dir) {
        // Status 3 is the value the builder is given here for an installed effect. The unzip path
        // tells it where the sticker's files are.
        com.lemon.faceu.common.effect.EffectInfo info = new com.lemon.faceu.common.effect.EffectInfo();
        info.setEffectId(id);
        info.setUnzipPath(dir.getPath());
        info.setStatus(3);
        AppContext.getInstance().getEffectStorage().save(info);
        return id;
    }
}
