package com.draletro.beauty.mainpage;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.draletro.beauty.basic.filter.beautyfilter.adapter.BaseFilterAdapter;
import com.draletro.beauty.basic.filter.beautyfilter.adapter.DualFilterAdapter;
import com.draletro.beauty.basic.filter.style.FilterManager;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.EffectStorage;
import com.lemon.faceu.common.events.EffectUpdateSuccessEvent;
import com.lemon.faceu.common.format.TimeFormatter;
import com.lemon.faceu.common.storage.FilterStrengthStore;
import com.lemon.faceu.common.storage.GroupStorage;
import com.lemon.faceu.openglfilter.gpuimage.envfilter.EnvFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.PersonFaceData;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.SegmentFilterGroup;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.lm.fucamera.display.CameraDisplayView;
import com.lm.fucamera.display.FuCameraCore;
import com.meiyanmeizhuangzipaixangji.com.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.draletro.beauty.mainpage.MainActivityTest.field;
import static com.draletro.beauty.mainpage.MainActivityTest.idle;
import static com.draletro.beauty.mainpage.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The camera page's choices (look, face levels) from MainActivity as the launcher starts it: what
 * the preview's chain draws, what a new start of the app brings back, the swipes through the looks
 * and the panels after a catalogue update.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CameraChoiceTest {
    private ActivityController<MainActivity> page;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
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
    public void chosenLookAndFaceLevelsDrawInTheirSlotsAndComeBackAfterARestart() throws Exception {
        FilterStrengthStore.getInstance().saveStrength("90005", 4, 66);
        chooseWarmLook();
        // The nose and then the eyes: each part at its own level on the reshape effect in slot 8.
        activity.findViewById(R.id.btn_camera_beauty).performClick();
        idle(300);
        ViewGroup faces = ((com.draletro.beauty.basic.filter.beautyfilter.BeautyPanelLayout)
                ((ViewGroup) activity.findViewById(R.id.fl_beauty_panel)).getChildAt(0)).getBeautyRv();
        faces.getChildAt(1).findViewById(R.id.rl_filter_item_content).performClick();
        faces.getChildAt(0).findViewById(R.id.rl_filter_item_content).performClick();
        idle(300);
        TimeFormatter.DeformParams parts = FilterManager.getInstance().getDeformParams(90001);
        assertEquals(66, parts.nose);
        assertEquals(50, parts.eye);
        assertEquals(90001, look(8).filterId);
        assertNoseReshaped();
        assertWarmLookDrawn();

        restart();
        assertNoseReshaped();
        assertWarmLookDrawn();

        // A photo's report names the kept choices.
        activity.findViewById(R.id.btn_shutter).performClick();
        ((CameraDisplayView) activity.findViewById(R.id.camera_display_view)).getFuCameraCore().onDrawFrame(null);
        waitUntil(() -> "warm".equals(reported("filterValue")) && "reshape".equals(reported("shapeValue")));
    }

    @Test
    public void aBundledFilterIsDrawnAgainAtTheNextStart() throws Exception {
        AppContext.getInstance().getSettings().setString(28, "101;");
        restart();
        restart();
        assertWarmLookDrawn();
    }

    @Test
    public void swipesStepLeftAndRightThroughTheLooks() throws Exception {
        chooseWarmLook();
        swipe(800, 200);
        waitUntil(() -> look(10).filterId == 500001);
        swipe(800, 200);
        waitUntil(() -> look(10).filterId == 101);
        swipe(200, 800);
        waitUntil(() -> look(10).filterId == 500001);
    }

    @Test
    public void aCatalogueUpdateReloadsTheLooksAndMakeupsPanels() throws Exception {
        activity.findViewById(R.id.btn_camera_filter).performClick();
        idle(300);
        ViewGroup tabs = activity.findViewById(R.id.ll_filter_category);
        assertEquals(2, tabs.getChildCount());
        GroupStorage groups = AppContext.getInstance().getFilterGroupStorage();
        groups.insertInTransaction(groups.getDatabaseProvider().getWritableDatabase(), groups.getAll().subList(0, 1));
        EffectStorage effects = AppContext.getInstance().getEffectStorage();
        EffectInfo lips = effects.getById(201L);
        lips.setLevel(3);
        effects.save(lips);

        Thread update = new Thread(() -> EventBus.getInstance().post(new EffectUpdateSuccessEvent()));
        update.start();
        update.join();
        idle(200);
        assertEquals(1, tabs.getChildCount());
        BaseFilterAdapter makeups = (BaseFilterAdapter) ((DualFilterAdapter) field(activity, "beautyAdapter")).getEffectAdapter();
        assertEquals(Integer.valueOf(3), makeups.getFilterLevels().get(201L));
    }

    // ---- helpers ----

    /** The warm colour filter, first in the looks panel's first page; the panel closes again. */
    private void chooseWarmLook() throws Exception {
        activity.findViewById(R.id.btn_camera_filter).performClick();
        idle(300);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.filter_pager)).getChildAt(0)).getChildAt(0).performClick();
        waitUntil(() -> look(10) != null && look(10).filterId == 101);
        activity.onBackPressed();
    }

    /** Slot 10 draws the warm filter's own fragment shader. */
    private void assertWarmLookDrawn() throws Exception {
        FuCameraCore core = ((CameraDisplayView) activity.findViewById(R.id.camera_display_view)).getFuCameraCore();
        core.onDrawFrame(null);
        PersonFaceData chain = (PersonFaceData) field(field(field(core, "displayRender"), "frameRender"), "filter");
        assertEquals(101, look(10).filterId);
        assertTrue(look(10).fragmentShader.contains("color.r * 1.1"));
        assertEquals(look(10).fragmentShader, field((EnvFilter) chain.getFilter(10), "fragmentShader"));
    }

    /** Slot 8 draws the bundled reshape effect, unpacked at its first use, with the nose's level. */
    private void assertNoseReshaped() throws Exception {
        waitUntil(() -> look(8).dirPath != null);
        Object reshape = FilterManager.getInstance().getDeformFilter();
        assertEquals(0.66f, ((java.util.Map<?, ?>) field(reshape, "pendingPercentages")).get("Internal_Deform_Nose"));
        FuCameraCore core = ((CameraDisplayView) activity.findViewById(R.id.camera_display_view)).getFuCameraCore();
        core.onDrawFrame(null);
        PersonFaceData chain = (PersonFaceData) field(field(field(core, "displayRender"), "frameRender"), "filter");
        assertSame(reshape, ((SegmentFilterGroup) chain.getFilter(8)).getPiFilter());
    }

    private static Object reported(String name) throws Exception {
        java.lang.reflect.Field field = com.draletro.beauty.reporting.camera.CameraSettings.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private CameraParams look(int slot) throws Exception {
        return (CameraParams) ((android.util.SparseArray<?>) field(activity, "selection")).get(slot);
    }

    /** A new start of the app: its filter data is read again from the saved choice, then the page opens. */
    private void restart() throws Exception {
        page.pause().stop().destroy();
        java.lang.reflect.Field instance = FilterManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FilterManager.getInstance().initFilterData();
        waitUntil(() -> java.util.Arrays.stream(AppContext.getInstance().getSettings().getString(28, "").split(";"))
                .allMatch(id -> FilterManager.getInstance().getFilterData(Long.parseLong(id)) != null));
        launch();
    }

    private void launch() throws Exception {
        page = MainActivityTest.launchPage(true);
        activity = page.get();
    }

    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 800, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 805, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 810, 0));
    }
}
