/*
 * Runs MainActivity under Robolectric with native graphics and checks what the page's GL chain
 * produces: a downloaded makeup placed in the lip slot of the filter chain, and a captured photo's
 * size and pixels. Each test launches the page through MainActivityTest.launchPage, which also
 * supplies the field, idle and waitUntil helpers used here. Frames are fed by hand: a filled
 * preview buffer goes to the shadow camera, then the core's onDrawFrame is called directly. setUp
 * must prepare the host before any launch, and tearDown expects launch to have set page.
 */
package com.draletro.beauty.mainpage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.draletro.beauty.basic.filter.beautyfilter.BeautyPanelLayout;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.openglfilter.gpuimage.group.PersonFaceData;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.SegmentFilterGroup;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.lm.fucamera.camera.CameraV1;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.draletro.beauty.mainpage.MainActivityTest.field;
import static com.draletro.beauty.mainpage.MainActivityTest.idle;
import static com.draletro.beauty.mainpage.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the camera page draws and puts in a photo, from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CameraPhotoTest {
    /**
     * Set by launch; tearDown pauses, stops and destroys it without a null check, so every test
     * must launch before it ends.
     */
    private ActivityController<MainActivity> page;
    private MainActivity activity;
    /**
     * The page's GL core, called directly with null GL arguments to create the surface and run
     * draw passes.
     */
    private FuCameraCore core;

    @BeforeClass
    public static void startServer() throws Exception {
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        MainActivityTest.prepareCameraPage();
    }

    @After
    public void tearDown() {
        page.pause().stop().destroy();
    }

    @Test
    public void aServedMakeupIsDrawnInTheLipSlot() throws Exception {
        // The first start fetches the catalogue; on the next the makeup is offered, a tap
        // downloads it and a second tap applies it.
        launch(true);
        waitUntil(() -> AppContext.getInstance().getEffectStore().getById(201L) != null);
        page.pause().stop().destroy();
        launch(true);
        activity.findViewById(R.id.btn_camera_beauty).performClick();
        idle(300);
        ((RecyclerView) activity.findViewById(R.id.rv_filter_bar)).getChildAt(1).findViewById(R.id.rl_filter_type_item).performClick();
        idle(300);
        makeup().performClick();
        // Level 3 is the state this test waits for before the second tap; the idle after it gives
        // the list time to redraw before that tap applies the makeup.
        waitUntil(() -> AppContext.getInstance().getEffectStore().getById(201L).getLevel() == 3);
        idle(500);
        makeup().performClick();

        drawFrame();
        // The chain is reached by reflection, through the renderer's frameRender field and then
        // its filter field; slot 13 of that chain holds the lip segment group.
        PersonFaceData chain = (PersonFaceData) field(field(core.getGlRenderer(), "frameRender"), "filter");
        SegmentFilterGroup lips = (SegmentFilterGroup) chain.getFilter(13);
        assertTrue(lips.getPiFilter().isInitialized());
        // 720 is the surface width launchPage passes to onSurfaceChanged, so the lip filter was
        // sized to the surface.
        assertEquals(720, (int) (Integer) field(lips.getPiFilter(), "outputWidth"));
    }

    @Test
    public void thePhotoIsTheChainsCaptureWithTheGridsMask() throws Exception {
        launch(false);
        String[] before = list();
        // Without a GL surface the capture fails: no photo, and none left to come at a later draw.
        activity.findViewById(R.id.btn_shutter).performClick();
        // The surface is created only after the failed shutter tap, so the draw below shows
        // whether a capture request was kept from it.
        core.onSurfaceCreated(null, null);
        core.onSurfaceChanged(null, 720, 1280);
        // Opens the grid panel; the child at index 3 picks the grid whose mask the corner and
        // centre pixel checks rely on.
        activity.findViewById(R.id.btn_multi_grid).performClick();
        ((ViewGroup) activity.findViewById(R.id.multi_grid_view)).getChildAt(3).performClick();
        drawFrame();
        idle(300);
        assertEquals(before.length, list().length);

        activity.findViewById(R.id.btn_shutter).performClick();
        // One draw pass after the tap renders the capture; the file shows up later, so both the
        // folder listing and the decode are polled.
        core.onDrawFrame(null);
        waitUntil(() -> list().length == before.length + 1);
        List<String> added = new ArrayList<>(Arrays.asList(list()));
        // Removing the earlier names leaves just the new file, whatever it is called.
        added.removeAll(Arrays.asList(before));
        File file = new File(AppConfig.imageDir, added.get(0));
        // Polled because the file can be listed before BitmapFactory can decode it.
        waitUntil(() -> BitmapFactory.decodeFile(file.getPath()) != null);
        Bitmap photo = BitmapFactory.decodeFile(file.getPath());
        // The capture size (not the camera's 640x480 frame), the circle grid's white corners.
        assertEquals(720, photo.getWidth());
        assertEquals(1280, photo.getHeight());
        // A red value above 240 at (2, 2) marks a near-white corner, while the centre must stay
        // below 16.
        assertTrue(Color.red(photo.getPixel(2, 2)) > 240);
        assertTrue(Color.red(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)) < 16);
    }

    private View makeup() {
        BeautyPanelLayout panel =
                (BeautyPanelLayout) ((ViewGroup) activity.findViewById(R.id.fl_beauty_panel)).getChildAt(0);
        // Needs the makeups tab already open; takes the first child of the makeups list inside the
        // beauty panel's first child.
        return panel.getMakeupsRv().getChildAt(0).findViewById(R.id.rl_filter_item_content);
    }

    /** A preview frame from the camera, then a GL pass of the page's chain. */
    private void drawFrame() throws InterruptedException {
        Camera camera = CameraV1.getInstance().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One and a half bytes per pixel, the NV21 preview size; for example, 640x480 gives 460800
        // bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A single fill value gives a uniform frame.
        Arrays.fill(frame, (byte) 120);
        shadowOf(camera).invokePreviewCallback(frame);
        // Runs the main looper for at least 300 ms between the preview callback and the GL pass.
        idle(300);
        core.onDrawFrame(null);
    }

    private void launch(boolean surface) throws Exception {
        page = MainActivityTest.launchPage(surface);
        activity = page.get();
        // The core belongs to the page launched just now; it is replaced at each launch because
        // the previous page was destroyed.
        core = ((CameraDisplayView) activity.findViewById(R.id.camera_display_view)).getFuCameraCore();
    }

    private static String[] list() {
        String[] names = new File(AppConfig.imageDir).list();
        // File.list returns null when the folder is missing or unreadable, so an absent image
        // folder counts as empty.
        return names == null ? new String[0] : names;
    }
}
