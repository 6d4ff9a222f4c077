/*
 * Tests how downloaded effect folders are read and written. Each folder under /effects in the test
 * resources is copied into the app's files dir and saved to effect storage with install.
 * CombineInfoBuilder then builds with no camera selection, and slot 3 of the face filter group is
 * checked for the filter that the folder's params.txt produces. Other tests check
 * FilterConfigParser.detectParamsType directly against hand-written params.txt files, the fallback
 * taken for an unparsable folder, and that the writers re-emit the JSON they read. setUp must
 * finish before any build.
 */
package com.lemon.faceu.openglfilter;

import android.util.SparseArray;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.albumimport.CombineInfo;
import com.draletro.beauty.albumimport.CombineInfoBuilder;
import com.draletro.beauty.basic.filter.style.FilterManager;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseGpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterConfigParser;
import com.lemon.faceu.openglfilter.gpuimage.distortion.FaceDistortionFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.FaceGroupFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.SegmentFilterGroup;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterParams;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FlipStickerFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FlipStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PlainStickerItem;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.stubs.server.LoopbackServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 1 of the GL effect framework: an effect folder as the camera reads it (detectParamsType
 * classifies it, the params kind parses into its filter), and the editor's writer.
 */
@RunWith(RobolectricTestRunner.class)
public class EffectFolderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once, before the first test of the class, while setUp below runs before each test.
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Cameras are registered before the init thread is awaited, so every test body starts only
        // after waitForInitThread returns.
        LaunchApp.registerCameras();
        LaunchApp.waitForInitThread();
    }

    @Test
    public void downloadedEffectFoldersParseIntoTheirFiltersInTheStickerSlot() throws Exception {
        // Item list (type 2): the flip sticker item becomes a FlipStickerFilter.
        BaseFaceFilter sticker = stickerOf(install(770101, effectDir("sticker_list")));
        assertEquals(FaceGroupFilter.class, sticker.getClass());
        // getClass equality is strict, so a subclass of FlipStickerFilter would fail here.
        assertEquals(FlipStickerFilter.class, ((FaceGroupFilter) sticker).getFilters().get(0).getClass());

        // State machine (type 4): section "a" draws the plain sticker "s1" from its folder.
        FaceGroupFilter machine = (FaceGroupFilter) stickerOf(install(770102, effectDir("state_machine")));
        assertEquals("a", machine.getCurrentSection());
        // The drawn child must be exactly BaseGpuFilter, while the config entry "s1" still records
        // its PlainStickerItem target.
        assertEquals(BaseGpuFilter.class, machine.getFilters().get(0).getClass());
        assertTrue(machine.getConfig().filters.get("s1").target instanceof PlainStickerItem);

        // Distortion entry: a FaceDistortionFilter built from the step's shader files.
        FaceGroupFilter distortion = (FaceGroupFilter) stickerOf(install(770103, effectDir("distortion")));
        assertEquals(FaceDistortionFilter.class, distortion.getFilters().get(0).getClass());

        // "type" params (type 9): the pi effect scene.
        assertEquals(SegmentFilterGroup.class, stickerOf(install(770104, effectDir("colour_filter"))).getClass());
    }

    @Test
    public void detectParamsTypeClassifiesByKeyThenByIcon() throws Exception {
        File dir = tempDir("detect");
        // The folder has no params.txt yet, so only the id decides: 1 gives 8, 10017 gives 6 and
        // 170014 gives 7.
        assertEquals(8, FilterConfigParser.detectParamsType(dir.getPath(), 1));
        assertEquals(6, FilterConfigParser.detectParamsType(dir.getPath(), 10017));
        assertEquals(7, FilterConfigParser.detectParamsType(dir.getPath(), 170014));
        // FileWriter truncates, so each write replaces params.txt and only the newest keys are
        // seen.
        write(new File(dir, "params.txt"), "{\"pointIndexArray\":[]}");
        assertEquals(3, FilterConfigParser.detectParamsType(dir.getPath(), 1));
        write(new File(dir, "params.txt"), "{\"params\":[],\"sections\":[]}");
        // "sections" next to "params" gives 4, while "params" alone on the next check gives 1, so
        // the sections key is what separates them.
        assertEquals(4, FilterConfigParser.detectParamsType(dir.getPath(), 1));
        write(new File(dir, "params.txt"), "{\"params\":[]}");
        assertEquals(1, FilterConfigParser.detectParamsType(dir.getPath(), 1));
        // An object with none of the keys falls back to the id again, but id 1 now gives 0 instead
        // of the 8 it gave with no file.
        write(new File(dir, "params.txt"), "{}");
        assertEquals(5, FilterConfigParser.detectParamsType(dir.getPath(), 50246));
        assertEquals(0, FilterConfigParser.detectParamsType(dir.getPath(), 1));
    }

    @Test
    public void unreadableEffectIsMarkedForDownloadAgainAndGivesAnEmptyFilter() throws Exception {
        File dir = tempDir("broken");
        // The JSON is cut off after the key, so parsing the folder fails.
        write(new File(dir, "params.txt"), "{\"sections\":");
        BaseFaceFilter filter = stickerOf(install(770105, dir));
        // The slot still holds a filter, but it is the plain base class with nothing to draw.
        assertEquals(BaseFaceFilter.class, filter.getClass());
        EffectInfo stored = AppContext.getInstance().getEffectStorage().getById(770105);
        // install saved status 3 and the folder path, and building the broken folder rewrote them
        // to 0 and an empty path.
        assertEquals(0, stored.getStatus());
        assertEquals("", stored.getUnzipPath());

        // An id not in storage adds no sticker at all.
        assertNull(build(770106).faceFilterGroup.getFilter(3));
    }

    @Test
    public void writerRoundTripsItemListsAndStateMachines() throws Exception {
        String listJson = read(effectDir("sticker_list"), "params.txt");
        FilterParams list = FilterConfigParser.parseItemListJson(listJson);
        FlipStickerItem item = (FlipStickerItem) list.itemList.get(0);
        assertTrue(item.flipped && item.loop);
        assertEquals(10, item.duration);
        assertEquals("a", item.name);
        // Both sides go through canonical, so differing key order in the file and the writer's
        // output does not fail the test.
        assertJsonEquals(new JSONObject(listJson), new JSONObject(FilterConfigParser.itemListToJson(list)));

        for (String name : new String[]{"state_machine", "distortion"}) {
            File dir = effectDir(name);
            FilterGroup2 group = FilterConfigParser.loadFilterStateDir(dir.getPath());
            // Each folder is loaded as a FilterGroup2 and written back, and the result must match
            // its own params.txt.
            assertJsonEquals(new JSONObject(read(dir, "params.txt")), FilterConfigParser.filterStateToJson(group));
        }
        FilterGroup2 machine = FilterConfigParser.loadFilterStateDir(effectDir("state_machine").getPath());
        assertEquals("a", machine.transitions.get("a").get(0).newSection);
        // Filter paths come back joined to the folder, so "s1" points at the "f" entry inside the
        // copied state_machine dir.
        assertEquals(new File(effectDir("state_machine"), "f").getPath(), machine.filters.get("s1").path);
    }

    // ---- helpers ----

    private static void assertJsonEquals(JSONObject expected, JSONObject actual) throws Exception {
        // Comparing canonical strings gives one assertion message showing both whole documents.
        assertEquals(canonical(expected), canonical(actual));
    }

    /** JSON with keys sorted, numbers and booleans as written by org.json. */
    private static String canonical(Object value) throws Exception {
        // Objects become a TreeMap of canonical values, so {"b":[1,true],"a":"x"} turns into {a=x,
        // b=[1,true,]}.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            TreeMap<String, String> sorted = new TreeMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                sorted.put(key, canonical(object.get(key)));
            }
            return sorted.toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                // Each element gets a trailing comma, including the last, which is harmless
                // because both sides are built the same way.
                out.append(canonical(array.get(i))).append(',');
            }
            return out.append(']').toString();
        }
        // Strings are not quoted, so the string "1" and the number 1 give the same text; 10 and
        // 10.0 still differ.
        return String.valueOf(value);
    }

    /** A copy of the effect folder under src/test/resources/effects, as a download leaves it. */
    static File effectDir(String name) throws Exception {
        // The resource must be on the test classpath; getResource returns null otherwise, and
        // toURI then throws.
        Path source = new File(EffectFolderTest.class.getResource("/effects/" + name).toURI()).toPath();
        Path target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloaded/" + name).toPath();
        // Files.walk lists a directory before its contents and starts with source itself, whose
        // empty relative path resolves to target, so every directory exists before its files are
        // copied.
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    // REPLACE_EXISTING lets repeated calls for the same name overwrite the last
                    // copy, but files already in target that are not in source stay.
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return target.toFile();
    }

    /** Records the folder as a downloaded effect, as the effect downloader does. */
    static long install(long id, File dir) {
        EffectInfo info = new EffectInfo();
        // Status and download status 3 match what the build reads for a ready effect; the
        // broken-folder test shows the build resetting status to 0.
        info.setEffectId(id);
        info.setUnzipPath(dir.getPath());
        info.setStatus(3);
        info.setDownloadStatus(3);
        AppContext.getInstance().getEffectStorage().save(info);
        // The id is returned so install can be passed straight to stickerOf or build.
        return id;
    }

    private static BaseFaceFilter stickerOf(long effectId) {
        // Slot 3 is where the selected effect's filter is placed, and the assertion below fails
        // the test if the effect added nothing.
        BaseFaceFilter filter = build(effectId).faceFilterGroup.getFilter(3);
        assertFalse(filter == null);
        return filter;
    }

    private static CombineInfo build(long effectId) {
        // The empty selection means the effect id is the only input that adds a filter.
        return new CombineInfoBuilder(FilterManager.getInstance(), false).build(new SparseArray<CameraParams>(), effectId);
    }

    private static File tempDir(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // mkdirs returns false when the directory already exists, so isDirectory is checked first.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        return dir;
    }

    private static void write(File file, String text) throws Exception {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    private static String read(File dir, String name) throws Exception {
        // Bytes are decoded as UTF-8, while write uses FileWriter's default charset.
        return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
    }
}
