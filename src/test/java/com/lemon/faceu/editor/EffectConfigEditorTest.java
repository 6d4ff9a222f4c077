/*
 * Drives the effect-config editor screens end to end under Robolectric. Each test writes config
 * folders into FilterConfigManager.configDir, launches the switch list or the editor activity,
 * acts on their views, and then parses the params file written back. Tests seed folders through
 * copyConfig or select; select also records the folder as the selected config, which startEditor
 * then opens. Interaction goes through small view helpers that drain the main looper with idle, so
 * posted UI work settles before each assertion. startSwitch and waitUntil poll for work that
 * finishes off the main thread, and every launched activity is recorded so tearDown can take it
 * down.
 */
package com.lemon.faceu.editor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draletro.beauty.LaunchApp;
import com.lemon.faceu.editor.config.ConfigBeautyEditor;
import com.lemon.faceu.editor.config.ConfigDynamicStickerEditor;
import com.lemon.faceu.editor.config.ConfigFilterEditor;
import com.lemon.faceu.editor.config.ConfigFilterTypeEditor;
import com.lemon.faceu.editor.config.ConfigSectionEditor;
import com.lemon.faceu.editor.config.ConfigStateEditor;
import com.lemon.faceu.editor.config.ConfigTriggerEditor;
import com.lemon.faceu.editor.config.FilterConfigManager;
import com.lemon.faceu.editor.config.MultiSectionConfigFragment;
import com.lemon.faceu.editor.config.StickerConfigActivity;
import com.lemon.faceu.editor.config.StickerConfigFragment;
import com.lemon.faceu.editor.config.SwitchFilterActivity;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterConfigParser;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2;
import com.lemon.faceu.openglfilter.gpuimage.group.ShapeChangeFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FaceStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterParams;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FlipStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.ImageStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PlainStickerItem;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.meiyanmeizhuangzipaixangji.com.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The effect-config editor (issue 10): SwitchFilterActivity lists and selects the config folders
 * under AppConfig.rootDir/config, StickerConfigActivity opens the selected one, its editors change
 * it and Back writes it back to the folder's params.
 * Configs: editor/machine (a state machine with one filter of each kind the editors take) and
 * editor/stickers (an item list with a "D" and a "V" sticker).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class EffectConfigEditorTest {
    /**
     * Controllers of every activity this test launched, in launch order. tearDown walks the list,
     * and brokenParamsOpenNothingAndBackLeavesThem reads its last entry to reach the editor it
     * just started.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Set in setUp and used as the context of each launch intent.
     */
    private Application app;

    /**
     * The loopback server is started once for the whole class, before the first setUp.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage is reported as mounted and write permission is granted before any activity
        // starts. Code that checks either one then finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LaunchApp.registerCameras();
        LaunchApp.waitForInitThread();
        // Every test starts from an empty config folder. Whatever an earlier test wrote is deleted
        // recursively and the folder is recreated. mkdirs returns false when the folder still
        // exists, so a failed delete fails here instead of leaving extra folders that would change
        // listDirs counts.
        File dir = new File(FilterConfigManager.configDir);
        delete(dir);
        assertTrue(dir.mkdirs());
    }

    @After
    public void tearDown() {
        // Each launched activity goes through pause, stop and destroy, so its fragments and views
        // do not outlive the test.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    // ---- SwitchFilterActivity ----

    @Test
    public void switchListsFoldersNewestFirstAndSavesTheTappedOne() throws Exception {
        // Folder modification times set the order. 1500000000000 is later than 1000000000000, so
        // "newer" is expected at row 0 and "older" at row 1, even though "older" was copied first.
        copyConfig("stickers", "older").setLastModified(1000000000000L);
        copyConfig("machine", "newer").setLastModified(1500000000000L);
        // "older" is selected before the list opens, so row 1 carries the selected colour and row
        // 0 plain white.
        FilterConfigManager.saveSelectedConfig("older");

        final RecyclerView list = startSwitch();
        assertEquals(Arrays.asList("newer", "older"), rowNames(list));
        assertEquals(0xFFCEF4E8, background(row(list, 1)));
        assertEquals(0xFFFFFFFF, background(row(list, 0)));

        // Tapping row 0 makes "newer" the saved selection. The previously selected row then shows
        // a third colour, not the white it had before any tap.
        row(list, 0).performClick();
        idle();
        assertEquals("newer", FilterConfigManager.getSelectedConfig());
        assertEquals(0xFFCEF4E8, background(row(list, 0)));
        assertEquals(0xFFEEEEEE, background(row(list, 1)));
    }

    @Test
    public void switchGeneratesParamsForAFolderWithoutThem() throws Exception {
        // Folder "gen" gets one subfolder of three 40 by 20 PNG frames and an mp3 beside it, but
        // no params file. The generated list should have audio "song.mp3" and one image sticker
        // named after the subfolder, with duration 3 (one per frame) and the frame size as its
        // width and height.
        File frames = new File(FilterConfigManager.configDir, "gen/tou1");
        assertTrue(frames.mkdirs());
        for (int i = 0; i < 3; i++) {
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", new File(frames, "tou1_00" + i + ".png"));
        }
        new File(frames.getParentFile(), "song.mp3").createNewFile();
        // A different name is selected first, so the tap on "gen" is a change of selection.
        FilterConfigManager.saveSelectedConfig("other");

        final RecyclerView list = startSwitch();
        row(list, 0).performClick();
        idle();
        // The label picks what kind of params to generate. Generation ends off the main thread, so
        // the test polls until "gen" becomes the selected config.
        clickText(list.getRootView(), "动态贴纸");
        final File params = new File(frames.getParentFile(), "params");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "gen".equals(FilterConfigManager.getSelectedConfig());
            }
        });
        // After generation the overlay is hidden and the row of "gen" shows as selected.
        assertEquals(View.GONE, list.getRootView().findViewById(R.id.rl_generate_params).getVisibility());
        assertEquals(0xFFCEF4E8, background(row(list, 0)));

        FilterParams generated = FilterConfigParser.parseItemListJson(read(params));
        assertEquals("song.mp3", generated.audio);
        ImageStickerItem sticker = (ImageStickerItem) generated.itemList.get(0);
        assertEquals("tou1", sticker.name);
        assertEquals(3, sticker.duration);
        assertEquals(40, sticker.width);
        assertEquals(20, sticker.height);
        assertEquals(43, sticker.frameIndices[0]);
    }

    @Test
    public void generatedListKeepsItsItemsAndCountThroughBack() throws Exception {
        // Three subfolders with one frame each give a generated list of three items before the
        // extra JSON item is added.
        for (String name : new String[] {"tou1", "bg1", "climate1"}) {
            File frames = new File(FilterConfigManager.configDir, "gen/" + name);
            assertTrue(frames.mkdirs());
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", new File(frames, name + "_000.png"));
        }
        FilterConfigManager.saveSelectedConfig("other");
        RecyclerView switchList = startSwitch();
        row(switchList, 0).performClick();
        idle();
        clickText(switchList.getRootView(), "动态贴纸");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "gen".equals(FilterConfigManager.getSelectedConfig());
            }
        });
        // And an "A" item, 0.75 of the width, hidden on 16:9 screens.
        JSONObject gen = new JSONObject(read(params("gen")));
        // The raw item of type "A" sits top left, anchored at its centre, scaled to 0.75 of the
        // width and hidden for "F169". After the editor round trip it should parse as a
        // FaceStickerItem with scale 0.75 and hidden ratios "F169" then "F199".
        gen.getJSONArray("itemList").put(new JSONObject("{\"type\":\"A\",\"layout\":{\"pos\":{\"horiz\":\"left\",\"vert\":\"top\","
                + "\"horizOffset\":0,\"vertOffset\":0},\"anchor\":{\"x\":0.5,\"y\":0.5},\"hiddenRatios\":[\"F169\"],"
                + "\"scale\":{\"ref\":\"width\",\"val\":0.75}},\"width\":1,\"height\":1,\"frames\":1,\"folderName\":\"a1\","
                + "\"frameDuration\":50,\"triggerType\":0,\"looping\":1,\"showUtilFinish\":0}"));
        write(params("gen"), gen.toString());

        // The count is typed in one session and saved by back. A second session is opened and
        // closed untouched, so the third session shows whether an unedited back keeps both the
        // count and all four items.
        StickerConfigActivity activity = startEditor();
        type(page(activity).getView(), R.id.et_max_face_count, "3");
        back(activity);
        back(startEditor());
        View reopened = page(startEditor()).getView();
        assertEquals("3", text(reopened, R.id.et_max_face_count));
        // Four items, plus the add row the list ends with, give 5 rows.
        assertEquals(4 + 1, ((RecyclerView) reopened.findViewById(R.id.rv_filter_list)).getAdapter().getItemCount()); // and the add row
        List<String> types = new ArrayList<>();
        for (Object item : FilterConfigParser.parseItemListJson(read(params("gen"))).itemList) {
            types.add(item.getClass().getSimpleName());
            if (item instanceof FaceStickerItem) {
                assertEquals(0.75f, ((FaceStickerItem) item).scale, 0f);
                assertEquals(Arrays.asList("F169", "F199"), ((FaceStickerItem) item).hiddenRatios);
            }
        }
        // Class names are sorted because only which kinds survive is checked, not their order.
        assertEquals("[FaceStickerItem, FlipStickerItem, ImageStickerItem, PlainStickerItem]", sorted(types).toString());
    }

    @Test
    public void switchDeletesARowOnlyAfterConfirming() throws Exception {
        // "two" is newer and selected, so it is row 0.
        copyConfig("stickers", "one").setLastModified(1000000000000L);
        copyConfig("machine", "two").setLastModified(1500000000000L);
        FilterConfigManager.saveSelectedConfig("two");
        RecyclerView list = startSwitch();

        // A long press opens a confirm dialog. Cancelling it must leave both rows in place.
        row(list, 0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        idle();
        assertEquals(Arrays.asList("two", "one"), rowNames(list));

        // Deleting the selected row selects the first one left; deleting the last leaves none.
        row(list, 0).performLongClick();
        // The confirm dialog names the folder it is about to delete.
        assertEquals("是否删除 two ？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle();
        assertEquals(Arrays.asList("one"), rowNames(list));
        assertEquals("one", FilterConfigManager.getSelectedConfig());
        assertEquals(0xFFCEF4E8, background(row(list, 0)));

        row(list, 0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // With no folder left, the selection is stored as the empty string.
        assertEquals("", FilterConfigManager.getSelectedConfig());
    }

    // ---- StickerConfigActivity: opening ----

    @Test
    public void stickerListOpensInTheStickerEditor() throws Exception {
        // The "stickers" resource is an item list, so the editor shows StickerConfigFragment. Its
        // rows are two stickers (nose and bg, per the conversion test) plus the add row, which
        // makes 3.
        select("stickers");
        StickerConfigActivity activity = startEditor();
        Fragment page = page(activity);
        assertTrue(page instanceof StickerConfigFragment);
        View form = page.getView();
        assertEquals("stickers", text(form, R.id.tv_effect_name));
        assertEquals("张嘴", text(form, R.id.et_trigger_tips));
        assertEquals("2", text(form, R.id.et_max_face_count));
        RecyclerView list = (RecyclerView) form.findViewById(R.id.rv_filter_list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("nose", text(row(list, 0), R.id.tv_filter_name));
        assertEquals("动态贴纸 - 全屏", text(row(list, 1), R.id.tv_filter_type));

        // Tapping a sticker row opens its editor as a child fragment of the page. child returns
        // the most recently added one.
        row(list, 0).performClick();
        idle();
        Fragment editor = child(page);
        assertTrue(editor instanceof ConfigFilterEditor);
        assertEquals("43", text(editor.getView(), R.id.et_index_list));
        assertEquals("nose", text(editor.getView(), R.id.et_folder_name));
    }

    @Test
    public void stateMachineOpensWithItsFiltersSectionsAndStates() throws Exception {
        select("machine");
        StickerConfigActivity activity = startEditor();
        Fragment page = page(activity);
        assertTrue(page instanceof MultiSectionConfigFragment);
        assertEquals("machine", text(page.getView(), R.id.tv_effect_name));
        assertEquals("a", text(page.getView(), R.id.et_init_section));
        RecyclerView list = list(page);
        // The 15 rows are: divider 0, filters a1, c1, d1, s1 and v1 at rows 1 to 5, add row 6,
        // divider 7, sections a and b at 8 and 9, add row 10, divider 11, states at 12 and 13, and
        // add row 14. addAndRemoveFiltersSectionsAndStates relies on these positions.
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals("滤镜列表", text(row(list, 0), R.id.tv_divider_name));
        String[][] filters = {{"a1", "动态贴纸 - 全屏 Relative"}, {"c1", "动态贴纸 - 氛围"}, {"d1", "动态贴纸 - 对点"},
                {"s1", "形变"}, {"v1", "动态贴纸 - 全屏"}};
        for (int i = 0; i < filters.length; i++) {
            assertEquals(filters[i][0], text(row(list, i + 1), R.id.tv_filter_name));
            assertEquals(filters[i][1], text(row(list, i + 1), R.id.tv_filter_type));
        }
        // Only row 4, the deform filter s1, is checked for a visible reload icon.
        assertEquals(View.VISIBLE, row(list, 4).findViewById(R.id.iv_reload).getVisibility());
        assertEquals("阶段列表", text(row(list, 7), R.id.tv_divider_name));
        assertEquals("a", text(row(list, 8), R.id.tv_section_name));
        assertEquals("开始", text(row(list, 8), R.id.tv_section_tips));
        assertEquals("b", text(row(list, 9), R.id.tv_section_name));
        assertEquals("状态机", text(row(list, 11), R.id.tv_divider_name));
        // Each state row shows the old section, the trigger label and the new section: a goes to
        // b, and b goes back to a.
        assertEquals(Arrays.asList("a", "张嘴", "b"), Arrays.asList(text(row(list, 12), R.id.tv_old_state),
                text(row(list, 12), R.id.tv_trigger_type), text(row(list, 12), R.id.tv_new_state)));
        assertEquals(Arrays.asList("b", "一定时间后", "a"), Arrays.asList(text(row(list, 13), R.id.tv_old_state),
                text(row(list, 13), R.id.tv_trigger_type), text(row(list, 13), R.id.tv_new_state)));
    }

    // ---- StickerConfigActivity: editing and saving ----

    @Test
    public void backSavesTheEditedStickerList() throws Exception {
        select("stickers");
        StickerConfigActivity activity = startEditor();
        View form = page(activity).getView();
        // Trigger tips are edited on the page itself, with no child editor.
        type(form, R.id.et_trigger_tips, "眨眼");
        RecyclerView list = (RecyclerView) form.findViewById(R.id.rv_filter_list);

        row(list, 0).performClick();
        idle();
        View editor = child(page(activity)).getView();
        type(editor, R.id.et_width, "64");
        type(editor, R.id.et_index_list, "43,46");
        // The blink radio button changes the trigger type, which the saved item below carries as
        // type 5.
        check(editor, R.id.rb_trigger_type_blink);
        // editor_done closes the child editor and applies its fields to the item.
        editor.findViewById(R.id.editor_done).performClick();
        idle();

        // Removing row 1 (bg) moves the add row up to position 1. The next tap on row 1 therefore
        // opens the add choices rather than a sticker editor.
        row(list, 1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle();
        row(list, 1).performClick();
        idle();
        clickText(form.getRootView(), "添加全屏动态贴纸");

        back(activity);
        // Back has written the list: nose with width 64, type 5 and indices 43 and 46, then the
        // new flip sticker, whose generated name starts with "f".
        FilterParams saved = FilterConfigParser.parseItemListJson(read(params("stickers")));
        assertEquals("眨眼", saved.tips);
        assertEquals(2, saved.itemList.size());
        ImageStickerItem nose = (ImageStickerItem) saved.itemList.get(0);
        assertEquals(64, nose.width);
        assertEquals(5, nose.type);
        assertEquals("[43, 46]", Arrays.toString(nose.frameIndices));
        assertTrue(saved.itemList.get(1) instanceof FlipStickerItem);
        assertTrue(saved.itemList.get(1).name.startsWith("f"));
    }

    @Test
    public void editorsChangeAFiltersTypeAndAStickersFields() throws Exception {
        select("machine");
        StickerConfigActivity activity = startEditor();
        RecyclerView list = list(page(activity));

        // Row 5 is v1. The downward arrow leaves flipped false, as checked below, and the width
        // becomes 720.
        View editor = openEditor(activity, list, 5, ConfigFilterTypeEditor.class);
        editor.findViewById(R.id.tv_downward).performClick();
        type(editor, R.id.et_width, "720");
        editor.findViewById(R.id.editor_done).performClick();
        idle();

        // Back on an open editor keeps its edit too.
        editor = openEditor(activity, list, 2, ConfigStateEditor.class);
        // Row 2 is c1. Frame count 12 is saved as its duration, and the reload radio button sets
        // reload to true.
        type(editor, R.id.et_framecnt, "12");
        check(editor, R.id.rb_reload_true);
        // With a child editor open, the first back only closes the editor and keeps its fields, so
        // the activity is not finishing. The second back saves.
        back(activity);
        assertFalse(activity.isFinishing());

        back(activity);
        FilterGroup2 saved = savedMachine();
        FlipStickerItem v1 = (FlipStickerItem) saved.filters.get("v1").target;
        assertFalse(v1.flipped);
        assertEquals(720, v1.width);
        assertEquals(12, ((PlainStickerItem) saved.filters.get("c1").target).duration);
        assertTrue(saved.filters.get("c1").reload);
    }

    @Test
    public void editorsChangeASectionsFiltersATriggerAndAState() throws Exception {
        select("machine");
        StickerConfigActivity activity = startEditor();
        RecyclerView list = list(page(activity));

        // Row 8 is section a, with filters d1 and v1. Tapping the s1 tag appends it, giving d1,
        // v1, s1.
        View editor = openEditor(activity, list, 8, ConfigSectionEditor.class);
        assertEquals("d1,v1", text(editor, R.id.et_section_filter_list));
        clickText(editor.findViewById(R.id.tagview), "s1");
        editor.findViewById(R.id.editor_done).performClick();
        idle();

        // Row 1 is a1. The screen-right radio button, the hide box and the offset 0.25 are
        // expected back as horizontalMode 2, offsetX 0.25 and hiddenRatios ["F43"].
        editor = openEditor(activity, list, 1, ConfigTriggerEditor.class);
        check(editor, R.id.rb_screen_right);
        check(editor, R.id.cb_hide_f43);
        type(editor, R.id.et_hori_offset, "0.25");
        editor.findViewById(R.id.editor_done).performClick();
        idle();

        // Row 12 is the state a to b. Changing its trigger to blink relabels the row and re-keys
        // the transition: under section a, key 0 becomes empty and key 5 leads to b with a 500 ms
        // duration.
        editor = openEditor(activity, list, 12, ConfigDynamicStickerEditor.class);
        check(editor, R.id.rb_trigger_type_blink);
        type(editor, R.id.et_time_out_duration, "500");
        editor.findViewById(R.id.editor_done).performClick();
        idle();
        assertEquals("眨眼", text(row(list, 12), R.id.tv_trigger_type));

        back(activity);
        FilterGroup2 saved = savedMachine();
        assertEquals(Arrays.asList("d1", "v1", "s1"), saved.sections.get("a").filterList);
        FaceStickerItem a1 = (FaceStickerItem) saved.filters.get("a1").target;
        assertEquals(2, a1.horizontalMode);
        assertEquals(0.25f, a1.offsetX, 1e-6);
        assertEquals(Arrays.asList("F43"), a1.hiddenRatios);
        assertNull(saved.transitions.get("a").get(0));
        assertEquals("b", saved.transitions.get("a").get(5).newSection);
        assertEquals(500L, saved.transitions.get("a").get(5).duration);
    }

    @Test
    public void beautyEditorChangesTheDeformValues() throws Exception {
        select("machine");
        StickerConfigActivity activity = startEditor();
        RecyclerView list = list(page(activity));

        // Row 4 is s1. Its point groups "1,2" and "3" are group 0 and group 1. Replacing the
        // second with "7,8" gives entries 0:1, 0:2, 1:7 and 1:8, in that order.
        View editor = openEditor(activity, list, 4, ConfigBeautyEditor.class);
        assertEquals("1,2", text(editor, R.id.et_face_point_list_1));
        assertEquals("3", text(editor, R.id.et_face_point_list_2));
        type(editor, R.id.et_max_face_count, "3");
        type(editor, R.id.et_face_point_list_2, "7,8");
        type(editor, R.id.et_eight_param, "1,1,1,1,2,2,2,2");
        // The sync-on-use radio button is expected back as resLoadType 2. The last of the eight
        // params (2) is read back as timeParams[7].
        check(editor, R.id.rb_res_load_sync_on_use);
        editor.findViewById(R.id.editor_done).performClick();
        idle();

        back(activity);
        ShapeChangeFilter s1 = (ShapeChangeFilter) savedMachine().filters.get("s1").target;
        assertEquals(3, s1.maxCount);
        assertEquals(2, s1.resLoadType);
        assertEquals(2f, s1.timeParams[7], 1e-6);
        List<String> points = new ArrayList<>();
        for (ShapeChangeFilter.ShapeChangePointEntry point : s1.pointEntries) {
            points.add(point.groupIndex + ":" + point.pointIndex);
        }
        assertEquals(Arrays.asList("0:1", "0:2", "1:7", "1:8"), points);
    }

    @Test
    public void addAndRemoveFiltersSectionsAndStates() throws Exception {
        select("machine");
        StickerConfigActivity activity = startEditor();
        RecyclerView list = list(page(activity));

        // Row 6 adds a filter, which brings the list to 16 rows. That shifts the section add row
        // from 10 to 11. After a section is added there, the state add row moves from 14 to 16,
        // and adding a state gives 18 rows.
        row(list, 6).performClick();
        idle();
        clickText(list.getRootView(), "添加全屏动态贴纸");
        assertEquals(16, list.getAdapter().getItemCount());
        row(list, 11).performClick();
        idle();
        row(list, 16).performClick();
        idle();
        assertEquals(18, list.getAdapter().getItemCount());

        // Row 1 is a1. After it is removed the list shifts up by one, so row 13 is the first
        // state, a to b. Both deletions leave 16 rows.
        row(list, 1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle();
        row(list, 13).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        idle();
        assertEquals(16, list.getAdapter().getItemCount());

        back(activity);
        FilterGroup2 saved = savedMachine();
        assertFalse(saved.filters.containsKey("a1"));
        String added = null;
        for (String name : saved.filters.keySet()) {
            if (name.startsWith("f")) {
                added = name;
            }
        }
        assertNotNull(added);
        assertTrue(saved.filters.get(added).target instanceof FlipStickerItem);
        // The three sections are a, b and the added one, which the last assertion calls
        // "configadd". Its new state is expected under key 4 with a 10000 ms duration.
        assertEquals(3, saved.sections.size());
        // The only state out of "a" is gone, so nothing leaves "a" any more.
        assertNull(saved.transitions.get("a"));
        assertEquals(10000L, saved.transitions.get("configadd").get(4).duration);
    }


    @Test
    public void switchRegenIconRebuildsAStateMachineFromTheSubFolders() throws Exception {
        // "multi" starts as a copy of the stickers item list. Two subfolders are then added: bg1
        // with two empty frame files, and deform with a shader and a config.txt.
        File multi = copyConfig("stickers", "multi");
        File background = new File(multi, "bg1");
        File deform = new File(multi, "deform");
        assertTrue(background.mkdirs() && deform.mkdirs());
        assertTrue(new File(background, "bg1_000.png").createNewFile() && new File(background, "bg1_001.png").createNewFile());
        write(new File(deform, "glsl"), "void main() {}");
        write(new File(deform, "config.txt"), "{\"foldername\":\"deform\",\"maxcount\":2,\"resloadtype\":0,\"audio\":\"\","
                + "\"soundPlayMode\":0,\"triggerType\":2,\"pointindexarray\":[[5]],\"timeparam\":[1,1,1,1,1,1,1,1],\"reslist\":[]}");
        FilterConfigManager.saveSelectedConfig("multi");

        final RecyclerView list = startSwitch();
        // The regen icon rebuilds params from the subfolders, and the chosen label makes a state
        // machine. The poll waits until params mention "statemachine" and the overlay is hidden.
        row(list, 0).findViewById(R.id.iv_regen_filter_data).performClick();
        idle();
        clickText(list.getRootView(), "多阶段特效");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return read(params("multi")).contains("statemachine")
                        && list.getRootView().findViewById(R.id.rl_generate_params).getVisibility() == View.GONE;
            }
        });

        FilterGroup2 saved = FilterConfigParser.parseFilterStateJson(multi.getPath(), read(params("multi")));
        assertEquals("a", saved.initSection);
        // The section's filter names are compared sorted, since their order is not part of the
        // check.
        assertEquals(Arrays.asList("bg1", "deform"), sorted(saved.sections.get("a").filterList));
        FlipStickerItem bg1 = (FlipStickerItem) saved.filters.get("bg1").target;
        // bg1's two frames give duration 2, and maxcount 2 in deform's config.txt becomes maxCount
        // 2.
        assertEquals(2, bg1.duration);
        assertEquals(640, bg1.height);
        assertEquals(2, ((ShapeChangeFilter) saved.filters.get("deform").target).maxCount);
    }

    @Test
    public void brokenParamsOpenNothingAndBackLeavesThem() throws Exception {
        select("stickers");
        // Truncated JSON makes the stickers params unparseable. The editor then shows a toast and
        // adds no page, and back must leave the file byte for byte.
        write(params("stickers"), "{\"itemList\": [");
        StickerConfigActivity activity = startEditor();
        assertEquals("文件格式有误！", ShadowToast.getTextOfLatestToast());
        assertNull(page(activity));
        back(activity);
        assertEquals("{\"itemList\": [", read(params("stickers")));

        // Switched to from an open editor, it is left as it is too: back saves the open one.
        select("machine");
        startEditor();
        ActivityController<?> editor = started.get(started.size() - 1);
        // The saved selection is changed while the machine editor is open, then the activity is
        // paused and resumed. Back must still write the machine, whose sections parse, and leave
        // the broken stickers file alone.
        FilterConfigManager.saveSelectedConfig("stickers");
        editor.pause().resume();
        back(editor.get());
        assertEquals("{\"itemList\": [", read(params("stickers")));
        assertNotNull(savedMachine().sections);
    }

    @Test
    public void menuConvertsAStickerListToAStateMachineOnce() throws Exception {
        select("stickers");
        StickerConfigActivity activity = startEditor();
        page(activity).getView().findViewById(R.id.iv_option_menu).performClick();
        idle();
        clickText(activity.getWindow().getDecorView(), "转换为多阶段");

        Fragment page = page(activity);
        assertTrue(page instanceof MultiSectionConfigFragment);
        // Conversion swaps in the state-machine page. The params now hold one section "convert"
        // with the item list's stickers in order and its tips, plus a transition from "convert" to
        // itself under key 999.
        assertEquals("convert", text(page.getView(), R.id.et_init_section));
        FilterGroup2 saved = FilterConfigParser.parseFilterStateJson(FilterConfigManager.configDir + "/stickers", read(params("stickers")));
        assertEquals(Arrays.asList("nose", "bg"), saved.sections.get("convert").filterList);
        assertEquals("张嘴", saved.sections.get("convert").tips);
        assertTrue(saved.filters.get("nose").target instanceof ImageStickerItem);
        assertEquals("convert", saved.transitions.get("convert").get(999).newSection);

        // A state machine is not offered the conversion again.
        page.getView().findViewById(R.id.iv_option_menu).performClick();
        idle();
        // The reopened menu still lists its other items but no longer offers the conversion.
        assertNotNull(findText(activity.getWindow().getDecorView(), "复制特效"));
        assertNull(findText(activity.getWindow().getDecorView(), "转换为多阶段"));
    }

    @Test
    public void menuAddsAConfigAndAsksBeforeOverwritingOne() throws Exception {
        select("stickers");
        StickerConfigActivity activity = startEditor();
        // The new state machine "fresh" becomes the selection and opens with 8 rows, filled from
        // the editor's starting content.
        addFromMenu(activity, "添加多阶段特效", "fresh");
        assertEquals("fresh", FilterConfigManager.getSelectedConfig());
        assertEquals(8, list(page(activity)).getAdapter().getItemCount());
        assertEquals("测试配置", text(row(list(page(activity)), 3), R.id.tv_section_tips));

        // "stickers" already exists, so an overwrite question appears and the selection stays
        // "fresh" until OK. OK replaces the folder's params with an empty item list.
        addFromMenu(activity, "添加动态贴纸", "stickers");
        View root = activity.getWindow().getDecorView();
        assertNotNull(findText(root, "已经存在 stickers 了，是否覆盖？"));
        assertEquals("fresh", FilterConfigManager.getSelectedConfig());
        clickText(root, activity.getString(R.string.str_ok));
        assertEquals("stickers", FilterConfigManager.getSelectedConfig());
        assertTrue(page(activity) instanceof StickerConfigFragment);
        assertEquals(0, FilterConfigParser.parseItemListJson(read(params("stickers"))).itemList.size());
    }

    // ---- helpers ----

    private static void addFromMenu(StickerConfigActivity activity, String item, String name) {
        // Opens the option menu, picks the item, types the name into the dialog and confirms. The
        // dialog's custom view is cast straight to an EditText.
        page(activity).getView().findViewById(R.id.iv_option_menu).performClick();
        idle();
        clickText(activity.getWindow().getDecorView(), item);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> sorted(List<String> names) {
        // Sorts a copy, so the caller's list keeps its order.
        List<String> copy = new ArrayList<>(names);
        Collections.sort(copy);
        return copy;
    }

    private static void write(File file, String text) throws Exception {
        // Writes UTF-8, matching read, so non-ASCII text round-trips unchanged.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private RecyclerView startSwitch() throws Exception {
        // The list fills in asynchronously. The expected row count, one per directory in the
        // config folder, is taken first, and the test polls until the adapter reports it.
        ActivityController<SwitchFilterActivity> controller = Robolectric.buildActivity(SwitchFilterActivity.class,
                new Intent(app, SwitchFilterActivity.class)).setup();
        started.add(controller);
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.rv_filter_list);
        final int expected = listDirs();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == expected;
            }
        });
        return list;
    }

    private StickerConfigActivity startEditor() {
        // setup drives the activity to resumed. idle then runs whatever it posted, so the page
        // fragment is in place on return.
        ActivityController<StickerConfigActivity> controller = Robolectric.buildActivity(StickerConfigActivity.class,
                new Intent(app, StickerConfigActivity.class)).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    private static int listDirs() {
        int count = 0;
        // Only directories count, matching one row per config folder; plain files add nothing.
        for (File file : new File(FilterConfigManager.configDir).listFiles()) {
            count += file.isDirectory() ? 1 : 0;
        }
        return count;
    }

    private static File copyConfig(String resource, String name) throws Exception {
        // Copies the resource folder editor/<resource> to configDir/<name>. Files.walk yields each
        // directory before its contents, so createDirectories runs before the copies into it. The
        // relative path is resolved as a string because the two paths may belong to different file
        // systems. Files.copy throws if a target already exists, so copying to the same name twice
        // fails.
        URL url = EffectConfigEditorTest.class.getClassLoader().getResource("editor/" + resource);
        final Path from = Paths.get(url.toURI());
        final Path to = Paths.get(FilterConfigManager.configDir, name);
        List<Path> paths = new ArrayList<>();
        Files.walk(from).forEach(paths::add);
        for (Path path : paths) {
            Path target = to.resolve(from.relativize(path).toString());
            if (Files.isDirectory(path)) {
                Files.createDirectories(target);
            } else {
                Files.copy(path, target);
            }
        }
        return to.toFile();
    }

    private static void select(String name) throws Exception {
        // The folder is copied under its own name, so select("stickers") creates and selects
        // folder "stickers".
        copyConfig(name, name);
        FilterConfigManager.saveSelectedConfig(name);
    }

    private static File params(String name) {
        return new File(FilterConfigManager.configDir, name + "/params");
    }

    private static FilterGroup2 savedMachine() throws Exception {
        return FilterConfigParser.parseFilterStateJson(FilterConfigManager.configDir + "/machine", read(params("machine")));
    }

    private static Fragment page(FragmentActivity activity) {
        // Returns the fragment in the data container, or null when none was added, as with broken
        // params.
        return activity.getSupportFragmentManager().findFragmentById(R.id.rl_data_container);
    }

    private static Fragment child(Fragment page) {
        // Returns the last fragment in the page's child manager, which is the editor just opened,
        // or null when there is none.
        List<Fragment> children = page.getChildFragmentManager().getFragments();
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    private static RecyclerView list(Fragment page) {
        return (RecyclerView) page.getView().findViewById(R.id.rv_multi_section_list);
    }

    private static View openEditor(FragmentActivity activity, RecyclerView list, int position, Class<?> type) {
        row(list, position).performClick();
        idle();
        Fragment editor = child(page(activity));
        assertTrue(String.valueOf(editor), type.isInstance(editor));
        return editor.getView();
    }

    private static View row(RecyclerView list, int position) {
        // Measures and lays out at the list's current size, so the RecyclerView binds holders for
        // any adapter change since the last pass. A row that is still not laid out has no holder,
        // and the assertion names its position.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(text(row(list, i), R.id.tv_filter_item_name));
        }
        return names;
    }

    private static int background(View view) {
        // Assumes the row background is a plain ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void type(View parent, int id, String value) {
        ((TextView) parent.findViewById(id)).setText(value);
    }

    private static void check(View parent, int id) {
        ((CompoundButton) parent.findViewById(id)).performClick();
    }

    private static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    private static View findText(View view, String text) {
        // Depth-first search that returns the first match in child order. isShown skips views that
        // are hidden themselves or inside a hidden parent.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void back(Activity activity) {
        // Back is sent as a down then an up key event, and idle runs whatever the activity posts
        // in response.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void delete(File file) {
        // Children are deleted first because File.delete does not remove a non-empty directory.
        // listFiles returns null for plain files and missing paths, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(getMainLooper()).idle();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls against a 10 second deadline. Between checks it idles the looper, so results
        // posted from background threads are applied, then sleeps 20 ms. The final idle runs
        // anything the last step posted.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
