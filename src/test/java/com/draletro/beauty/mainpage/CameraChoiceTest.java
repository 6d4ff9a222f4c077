/*
 * Drives MainActivity through Robolectric, opened the way the launcher opens it, against a
 * loopback server started once for the class. Each test first waits until the filter group store
 * holds two groups and effect 500001 reaches status 3, so catalogue data is in place before any
 * tap. The tests tap panels through MainActivityTest.touch. They then read the activity's private
 * "selection" SparseArray by slot, and read the preview's render chain by reflection after drawing
 * one frame. restart makes a new FuApplication over the same base context, so a later launch finds
 * only what was written to disk. Every launch replaces page and activity, and tearDown ends
 * whichever page is current.
 */
package com.draletro.beauty.mainpage;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.basic.filter.FilterLevelView;
import com.draletro.beauty.basic.filter.beautyfilter.BeautyPanelLayout;
import com.draletro.beauty.basic.filter.style.FilterManager;
import com.draletro.beauty.data.FuApplication;
import com.draletro.beauty.reporting.camera.CameraSettings;
import com.draletro.beauty.style.EffectUpdateExecutor;
import com.draletro.beauty.style.FilterUpdateExecutor;
import com.lemon.faceu.common.config.UrlConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.openglfilter.gpuimage.beauty.BeautyFilter;
import com.lemon.faceu.openglfilter.gpuimage.envfilter.EnvFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.PersonFaceData;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.SegmentFilterGroup;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.sdk.utils.FileDeleter;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.lm.fucamera.display.CameraDisplayView;
import com.lm.fucamera.display.FuCameraCore;
import com.meiyanmeizhuangzipaixangji.com.R;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.draletro.beauty.mainpage.MainActivityTest.field;
import static com.draletro.beauty.mainpage.MainActivityTest.idle;
import static com.draletro.beauty.mainpage.MainActivityTest.touch;
import static com.draletro.beauty.mainpage.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The camera page's choices from MainActivity as the launcher starts it: what the preview's chain
 * draws, what a new start of the app (a new process over the stores on disk) brings back, the
 * looks panel's groups, downloads and a catalogue update.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CameraChoiceTest {
    /**
     * Replaced by every launch, by restart, and by the hand-built page in the main-thread test,
     * and tearDown ends only the latest one, so each test destroys a page before it replaces it.
     */
    private ActivityController<MainActivity> page;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // The camera page is prepared before launch, and the wait polls the stores rather than the
        // UI, since the catalogue arrives from the loopback server after the page is already up.
        MainActivityTest.prepareCameraPage();
        launch();
        waitUntil(() -> AppContext.getInstance().getFilterGroupStorage().getAll().size() == 2
                && AppContext.getInstance().getEffectStorage().getById(500001L).getStatus() == 3);
    }

    @After
    public void tearDown() {
        page.pause().stop().destroy();
    }

    @Test
    public void chosenLookMakeupAndFaceLevelComeBackWholeAtEachStart() throws Exception {
        chooseWarmLook();
        // The lipstick: its first tap downloads it, the next applies it.
        openBeautyPanel();
        // Child 1 of the filter bar switches the beauty panel to its makeup list; child 0, used
        // further down, switches back to the face list.
        touch(activity, ((RecyclerView) activity.findViewById(R.id.rv_filter_bar)).getChildAt(1), 0.5f);
        idle(300);
        touch(activity, beautyPanel().getMakeupsRv().getChildAt(0), 0.5f);
        // The second makeup tap waits until effect 201's stored level reads 3, and slot 13 is
        // checked only after that second tap.
        waitUntil(() -> AppContext.getInstance().getEffectStorage().getById(201L).getLevel() == 3);
        idle(300);
        touch(activity, beautyPanel().getMakeupsRv().getChildAt(0), 0.5f);
        waitUntil(() -> look(13) != null);
        // 缩人中, then its level moved to about three quarters.
        touch(activity, ((RecyclerView) activity.findViewById(R.id.rv_filter_bar)).getChildAt(0), 0.5f);
        idle(300);
        RecyclerView faces = beautyPanel().getBeautyRv();
        // child() searches only the children currently attached, so without this scroll the 缩人中
        // item may not be laid out and the lookup would return null.
        faces.scrollToPosition(12);
        idle(300);
        touch(activity, child(faces, "缩人中"), 0.5f);
        idle(300);
        // The level is read back from the view rather than assumed, and the 60..90 range only
        // brackets the three-quarter touch; the same value must then appear as movMouth in the
        // deform params of 90001.
        touch(activity, activity.findViewById(R.id.face_level_view), 0.75f);
        idle(300);
        int level = ((FilterLevelView) activity.findViewById(R.id.face_level_view)).getLevel();
        assertTrue(level > 60 && level < 90);
        assertEquals(level, FilterManager.getInstance().getDeformParams(90001).movMouth);
        // The makeups are written to the account's database when chosen.
        assertEquals("201;", storedOnDisk("user_makeups_select_id"));

        // Back, then the launcher again: the page loads what it had not loaded itself.
        page.pause().stop().destroy();
        launch();
        // This second page, in the same process, must fill slots 10 and 13 on its own before the
        // restarts begin.
        waitUntil(() -> look(10) != null && look(13) != null && look(10).filterId == 101 && look(13).filterId == 201);

        // Two restarts in a row: the second can pass only if what the first start restored was
        // kept on disk again, not just read once.
        for (int start = 0; start < 2; start++) {
            restart();
            assertEquals(101, look(10).filterId);
            assertEquals(201, look(13).filterId);
            assertEquals(90001, look(8).filterId);
            // Setting 28 joins the three chosen ids, each ending in ';', in the order 90001, 101,
            // 201, which matches slots 8, 10 and 13.
            assertEquals("90001;101;201;", AppContext.getInstance().getSettings().getString(28, ""));
            // level is passed as the 0..100 value; assertReshapedAt divides it by 100 before
            // comparing.
            assertReshapedAt("Internal_Deform_MovMouth", level);
            assertWarmLookDrawn();
        }
        // A photo's report names the kept choices.
        activity.findViewById(R.id.btn_shutter).performClick();
        ((CameraDisplayView) activity.findViewById(R.id.camera_display_view)).getFuCameraCore().onDrawFrame(null);
        // The frame drawn after the shutter click lets the photo go through; reported() then polls
        // CameraSettings' static fields until both name the kept choices.
        waitUntil(() -> "warm".equals(reported("filterValue")) && "reshape".equals(reported("shapeValue")));

        // The looks panel steps from the restored look: right to its left neighbour.
        swipe(200, 800);
        // 500001 is the effect setUp waits on, so it is already downloaded when the swipe reaches
        // it.
        waitUntil(() -> look(10).filterId == 500001);
    }

    @Test
    public void aStyleLookWhoseFolderWasDeletedDownloadsAtItsFirstTapAndComesBackSelectedOnItsTab() throws Exception {
        EffectInfo charisma = AppContext.getInstance().getEffectStorage().getById(500001L);
        // Only the unzipped folder of the effect setUp waited on is deleted; its store entry
        // stays, so the look still shows in the panel.
        FileDeleter.safeDeleteFile(new File(charisma.getUnzipPath()));
        openStyleTab();
        // The first tap finds the folder gone and downloads it; the look is drawn once it is there.
        touch(activity, child(page(1), "魅力"), 0.5f);
        waitUntil(() -> look(10) != null && look(10).filterId == 500001);
        // After the tap the folder holds a glsl file again, and the look's fragment shader is no
        // longer empty.
        assertTrue(new File(AppContext.getInstance().getEffectStorage().getById(500001L).getUnzipPath(), "glsl").isFile());
        assertTrue(look(10).fragmentShader.length() > 0);

        restart();
        waitUntil(() -> look(10) != null && look(10).filterId == 500001);
        openStyleTab();
        // After the restart the item must be marked selected on the style tab, not only drawn in
        // slot 10.
        assertTrue(child(page(1), "魅力").isSelected());
    }

    @Test
    public void theOpenedCamerasLightAndRestoredLookAreSetOnTheMainThread() throws Exception {
        chooseWarmLook();
        // The next page loads the saved look; the one after finds it loaded when its camera opens.
        page.pause().stop().destroy();
        launch();
        waitUntil(() -> look(10) != null && look(10).filterId == 101);
        page.pause().stop().destroy();
        // This page is built by hand and only created and started, so both listeners are in place
        // before postCreate and resume load the saved look and open the camera.
        page = Robolectric.buildActivity(MainActivity.class).create().start();
        activity = page.get();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        ((RecyclerView) activity.findViewById(R.id.filter_pager)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        threads.add(Thread.currentThread());
                    }
                });
        ((TextView) activity.findViewById(R.id.tv_camera_light)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                threads.add(Thread.currentThread());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        page.postCreate(null).resume().visible();
        // Two or more recorded calls from either listener; the loop then requires each one to be
        // on the test's thread, which under Robolectric is the main thread.
        waitUntil(() -> look(10) != null && look(10).filterId == 101 && threads.size() >= 2);
        for (Thread thread : threads) {
            assertSame(Thread.currentThread(), thread);
        }
    }

    @Test
    public void aMixFilterDrawsItsOwnThreePasses() throws Exception {
        openLooksPanel();
        View soft = child(page(0), "柔光");
        touch(activity, soft, 0.5f);
        // The wait also needs resPath, since the shader files are read from that folder below.
        waitUntil(() -> look(10) != null && look(10).filterId == 103 && look(10).resPath != null);
        String folder = look(10).resPath;
        BeautyFilter mix = (BeautyFilter) drawnChain().getFilter(10);
        // Each shader string held by the BeautyFilter and its two blur filters must equal the
        // matching file's text: m_frag for the mix, h_frag for the horizontal blur, v_vert for the
        // vertical blur's vertex shader.
        assertEquals(read(folder, "m_frag"), field(mix, "fragmentShader"));
        assertEquals(read(folder, "h_frag"), field(field(mix, "horizontalBlurFilter"), "fragmentShader"));
        assertEquals(read(folder, "v_vert"), field(field(mix, "verticalBlurFilter"), "vertexShader"));
    }

    @Test
    public void aCatalogueUpdateReloadsTheLooksPanel() throws Exception {
        openLooksPanel();
        // Before the update the first group's page shows two items.
        assertEquals(2, page(0).getChildCount());
        // The newer catalogue adds 清凉 to the filters, then the effect catalogue tells of it.
        String url = UrlConfig.effectUpdateUrl;
        // The effect update URL points at the update_v3 catalogue for this test only; the finally
        // block restores it so later tests see the old value.
        UrlConfig.effectUpdateUrl = UrlConfig.getBaseUrl() + "effect/update_v3";
        try {
            // The filter update runs first and is awaited until its account setting reads 3; the
            // effect update follows and is awaited the same way on its own setting.
            new FilterUpdateExecutor().checkUpdate(false, 0);
            waitUntil(() -> AppContext.getInstance().getAccount().getSettings().getInt(20205, 0) == 3);
            new EffectUpdateExecutor().checkUpdate(false, 0);
            waitUntil(() -> AppContext.getInstance().getAccount().getSettings().getInt(20204, 0) == 3);
        } finally {
            UrlConfig.effectUpdateUrl = url;
        }
        // idle(50) inside the condition lets layout run between polls, and page(0) may be null
        // while the pager rebinds after the reload.
        waitUntil(() -> {
            idle(50);
            return page(0) != null && child(page(0), "清凉") != null;
        });
    }

    // ---- helpers ----

    /** The warm colour filter, first in the looks panel's first page; the panel closes again. */
    private void chooseWarmLook() throws Exception {
        openLooksPanel();
        touch(activity, child(page(0), "暖阳"), 0.5f);
        waitUntil(() -> look(10) != null && look(10).filterId == 101);
        // onBackPressed closes the looks panel, so callers start from the bare camera page.
        activity.onBackPressed();
    }

    private void openLooksPanel() throws Exception {
        touch(activity, activity.findViewById(R.id.btn_camera_filter), 0.5f);
        // The idle lets posted work run, so the panel's views are laid out before callers look
        // them up.
        idle(300);
    }

    private void openStyleTab() throws Exception {
        openLooksPanel();
        ViewGroup tabs = activity.findViewById(R.id.ll_filter_category);
        // Fails early if tab 1 is no longer 风格, instead of tapping the wrong tab.
        assertEquals("风格", ((TextView) tabs.getChildAt(1)).getText().toString());
        touch(activity, tabs.getChildAt(1), 0.5f);
        idle(300);
    }

    private void openBeautyPanel() throws Exception {
        touch(activity, activity.findViewById(R.id.btn_camera_beauty), 0.5f);
        idle(300);
    }

    private BeautyPanelLayout beautyPanel() {
        // The cast fails if the container's first child is anything other than the beauty panel.
        return (BeautyPanelLayout) ((ViewGroup) activity.findViewById(R.id.fl_beauty_panel)).getChildAt(0);
    }

    /** The looks panel's list of the group at the position. */
    private ViewGroup page(int position) {
        RecyclerView pager = activity.findViewById(R.id.filter_pager);
        RecyclerView.ViewHolder holder = pager.findViewHolderForAdapterPosition(position);
        // null when no holder is bound at that position, for example off screen or during a
        // rebind; waiting callers must allow for that.
        return holder == null ? null : (ViewGroup) holder.itemView;
    }

    /** The child of a list that shows the text, or holds a TextView that does. */
    private static View child(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // A TextView child is matched on its own text; any other child is matched through its
            // tv_filter_item_name view. The first match wins, and null comes back when nothing
            // matches.
            if (child instanceof TextView ? text.contentEquals(((TextView) child).getText())
                    : child.findViewById(R.id.tv_filter_item_name) != null
                    && text.contentEquals(((TextView) child.findViewById(R.id.tv_filter_item_name)).getText())) {
                return child;
            }
        }
        return null;
    }

    private PersonFaceData drawnChain() throws Exception {
        FuCameraCore core = ((CameraDisplayView) activity.findViewById(R.id.camera_display_view)).getFuCameraCore();
        // A frame is drawn first, so the chain read below reflects the latest selection.
        core.onDrawFrame(null);
        // The chain is reached through displayRender, then frameRender, then filter; a renamed
        // field makes field() throw.
        return (PersonFaceData) field(field(field(core, "displayRender"), "frameRender"), "filter");
    }

    /** Slot 10 draws the warm filter's own fragment shader. */
    private void assertWarmLookDrawn() throws Exception {
        // Polled, since slot 10 holds an EnvFilter only after the chain has taken up the restored
        // look.
        waitUntil(() -> drawnChain().getFilter(10) instanceof EnvFilter);
        assertTrue(look(10).fragmentShader.contains("color.r * 1.1"));
        assertEquals(look(10).fragmentShader, field(drawnChain().getFilter(10), "fragmentShader"));
    }

    /** Slot 8 draws the bundled reshape effect with the part at the level. */
    private void assertReshapedAt(String part, int level) throws Exception {
        waitUntil(() -> look(8).dirPath != null && FilterManager.getInstance().getDeformFilter() != null);
        Object reshape = FilterManager.getInstance().getDeformFilter();
        // For example, level 75 must appear as 0.75f under the part's key in the deform filter's
        // pendingPercentages.
        assertEquals(level / 100f, ((Map<?, ?>) field(reshape, "pendingPercentages")).get(part));
        // The deform filter from FilterManager must be the very object drawn inside slot 8's
        // SegmentFilterGroup.
        assertSame(reshape, ((SegmentFilterGroup) drawnChain().getFilter(8)).getPiFilter());
    }

    private static Object reported(String name) throws Exception {
        Field field = CameraSettings.class.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) works because the CameraSettings field is static; getDeclaredField throws if
        // no such field exists.
        return field.get(null);
    }

    private static String read(String folder, String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), "UTF-8");
    }

    /** An account setting as the account's database file holds it, read apart from the app. */
    private static String storedOnDisk(String key) {
        AppContext core = AppContext.getInstance();
        // The file is named user_<uid>.db in the app's database folder, so the current account
        // decides which file is read.
        File file = core.getContext().getDatabasePath("user_" + core.getAccount().getUid() + ".db");
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("select value from user_kv_config where key = ?", new String[]{key})) {
            // null when the key has no row; the try block closes the cursor and the database.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private CameraParams look(int slot) throws Exception {
        // SparseArray.get returns null for a slot never set, which is why callers test look(n) !=
        // null before reading it.
        return (CameraParams) ((SparseArray<?>) field(activity, "selection")).get(slot);
    }

    /**
     * A new start of the app, as a new process over the same files: a new FuApplication is made
     * the package's application and runs its start chain, then the launcher opens the page.
     */
    private void restart() throws Exception {
        page.pause().stop().destroy();
        // The base context is reused, so the new application sees the same files and databases as
        // the old one.
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        FuApplication app = new FuApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, base));
        // Pointing the package info at the new application, and then
        // RuntimeEnvironment.application, makes later lookups return the new instance.
        ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", app);
        RuntimeEnvironment.application = app;
        app.onCreate();
        // launch waits until LaunchApp's init thread has finished.
        LaunchApp.waitForInitThread();
        launch();
    }

    private void launch() throws Exception {
        page = MainActivityTest.launchPage(true);
        activity = page.get();
    }

    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // The events go straight to Activity.onTouchEvent, bypassing the view tree: a move from
        // fromX to toX at y 800..810, stamped 0, 20 and 40 ms after t.
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 800, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 805, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 810, 0));
    }
}
