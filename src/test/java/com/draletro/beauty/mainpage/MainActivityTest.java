/*
 * Drives MainActivity's camera page under Robolectric with native graphics: camera switching,
 * flash, zoom, focus and exposure, panels and back handling, beauty, makeup and look choices,
 * photo and video capture, mic denial and the upgrade prompt. Each test prepares the host,
 * launches the page with launchPage so the shadow camera is open and previewing, then drives it
 * with clicks, key events and built MotionEvents. Asynchronous work is waited out by idle and
 * waitUntil, which step the main looper by 20 ms between real sleeps. Private state such as the
 * activity's selection array is read by reflection through field, and the static helpers are
 * shared with CameraPhotoTest.
 */
package com.draletro.beauty.mainpage;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.basic.filter.FilterLevelView;
import com.draletro.beauty.basic.filter.beautyfilter.BeautyPanelLayout;
import com.draletro.beauty.basic.filter.style.FilterManager;
import com.draletro.beauty.camera.PickFaceView;
import com.draletro.beauty.decorate.VideoDecorateFragment;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.events.UpdateResultEvent;
import com.lemon.faceu.common.storage.FilterStrengthStore;
import com.lemon.faceu.common.upgrade.UpgradeHelper;
import com.lemon.faceu.plugin.camera.helper.CameraViewHelper;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.lm.fucamera.camera.CameraV1;
import com.lm.fucamera.display.CameraDisplayView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera page's jobs, each from MainActivity as the launcher starts it, with the shadow
 * cameras registered and the page's permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {
    /**
     * The Robolectric application, used for strings, permissions, system services and
     * started-activity checks.
     */
    private Application app;
    /**
     * Null until launch; tearDown skips the lifecycle teardown when a test never launched.
     */
    private ActivityController<MainActivity> page;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, before any page is launched; postUpgrade builds its package
        // URL from this server's base URL.
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prepareCameraPage();
        // Declares a camera flash feature on the app's package manager; CameraPhotoTest does not
        // set it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    /** The host as the camera page needs it: storage, the shadow cameras, the page's permissions. */
    static void prepareCameraPage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LaunchApp.registerCameras();
        LaunchApp.waitForInitThread();
        LaunchApp.useAppStorage();
        // Only storage and camera are granted; RECORD_AUDIO is left out, so each recording test
        // decides for itself whether the mic is allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    @Test
    public void startOpensTheFrontCameraPreviewing() throws Exception {
        launch();
        // Camera id 1 is the one opened at start, and the capture result confirms it is front
        // facing.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(CameraV1.getInstance().getCaptureResult().frontFacing);
        assertTrue(AppContext.getInstance().hasEnteredCamera());
        assertEquals(app.getString(R.string.str_camera_front), text(R.id.tv_switch_camera));
    }

    @Test
    public void switchCameraFlashZoomTapFocusAndExposureBar() throws Exception {
        // Camera 0's parameters get zoom support before launch: three ratios, so max-zoom 2 is the
        // last index. The camera is released so that the page can open it.
        Camera setup = Camera.open(0);
        Camera.Parameters zoom = setup.getParameters();
        zoom.set("zoom-supported", "true");
        zoom.set("zoom-ratios", "100,200,400");
        zoom.set("max-zoom", "2");
        setup.setParameters(zoom);
        setup.release();
        launch();

        activity.findViewById(R.id.btn_switch_camera).performClick();
        // The switch reopens camera 0 after the click returns, so both the id and a running
        // preview are polled.
        waitUntil(() -> ShadowCamera.getLastOpenedCameraId() == 0 && previewing());
        assertEquals(app.getString(R.string.str_camera_back), text(R.id.tv_switch_camera));
        // The back camera has a flash and no soft light: off -> flash (torch) -> off.
        View light = activity.findViewById(R.id.btn_camera_light);
        light.performClick();
        // The flash mode is read back from the page's camera through CameraViewHelper and polled,
        // since it changes after the click.
        waitUntil(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(parameter("flash-mode")));
        light.performClick();
        waitUntil(() -> Camera.Parameters.FLASH_MODE_OFF.equals(parameter("flash-mode")));

        // Two fingers spread: the camera zooms in; pinched back together: 1x again.
        pinch(600, 1200);
        assertTrue(CameraV1.getInstance().getCamera().getParameters().getZoom() > 0);
        pinch(1200, 600);
        // Pinching back to the starting span must bring the zoom index back to exactly 0.
        assertEquals(0, CameraV1.getInstance().getCamera().getParameters().getZoom());

        // A tap focuses there and shows the exposure bar; dragging it to the top brightens most.
        tap(activity, 540, 900);
        waitUntil(() -> shadowOf(CameraV1.getInstance().getCamera()).hasRequestedAutoFocus());
        View bar = activity.findViewById(R.id.exposure_adjust_bar);
        // The bar's visibility is checked only after an idle, following the focus request.
        idle(400);
        assertEquals(View.VISIBLE, bar.getVisibility());
        long t = SystemClock.uptimeMillis();
        // Down at the bar's vertical middle, then move and up at y 0, its top edge.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 0, 0));
        // The parameter is compared as text; 6 is the value the top of the bar must produce.
        waitUntil(() -> "6".equals(parameter("exposure-compensation")));
    }

    @Test
    public void settingsAndGridPanelsCloseOnBackFirstAndTheGridIsSaved() throws Exception {
        launch();
        View settings = activity.findViewById(R.id.rl_camera_setting_content);
        activity.findViewById(R.id.btn_camera_setting).performClick();
        assertEquals(View.VISIBLE, settings.getVisibility());
        // With a panel open, back closes only the panel and the activity keeps running.
        back();
        assertEquals(View.GONE, settings.getVisibility());
        assertFalse(activity.isFinishing());

        View grid = activity.findViewById(R.id.rl_multi_grid_content);
        activity.findViewById(R.id.btn_multi_grid).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        back();
        assertEquals(View.GONE, grid.getVisibility());
        assertFalse(activity.isFinishing());

        // 1:1 chosen: saved as device setting 159, the preview becomes a square.
        activity.findViewById(R.id.btn_multi_grid).performClick();
        ((ViewGroup) activity.findViewById(R.id.multi_grid_view)).getChildAt(2).performClick();
        // Lets the grid choice settle before the panel, setting and label are checked.
        idle(100);
        assertEquals(View.GONE, grid.getVisibility());
        // Setting 159 holds the index of the chosen grid child; the loop in the H5 test checks
        // this for indices 0 to 3.
        assertEquals(2, AppContext.getInstance().getSettings().getInt(159, -1));
        assertEquals(app.getString(R.string.str_grid_1_1), text(R.id.tv_multi_grid));
        View preview = activity.findViewById(R.id.camera_display_view);
        // A square preview means its height equals the screen width.
        assertEquals(DeviceInfo.getScreenWidth(), preview.getLayoutParams().height);

        back();
        // With no panel open, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shutterTapSavesAPhotoAndTheScoreGuideCountsIt() throws Exception {
        launch();
        // Baseline of the save counter, so the wait below needs an increase of exactly one.
        int saves = AppContext.getInstance().getSettings().getInt("sys_picture_save_times", 0);
        String[] before = list(AppConfig.imageDir);
        Camera camera = CameraV1.getInstance().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Same NV21 size rule as CameraPhotoTest.drawFrame: width times height times 3 / 2.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 120);
        // A preview frame must reach the page before the shutter, and the idle lets it be handled.
        shadowOf(camera).invokePreviewCallback(frame);
        idle(300);

        activity.findViewById(R.id.btn_shutter).performClick();
        // The GL pass that draws the capture.
        ((CameraDisplayView) activity.findViewById(R.id.camera_display_view)).getFuCameraCore().onDrawFrame(null);
        // The counter rising by one is the sign that the save finished; the folder listing is
        // checked only afterwards.
        waitUntil(() -> AppContext.getInstance().getSettings().getInt("sys_picture_save_times", 0) == saves + 1);
        String[] after = list(AppConfig.imageDir);
        assertEquals(before.length + 1, after.length);
        // newest takes the last name in lexical order; a length above zero shows bytes were
        // written.
        assertTrue(new File(AppConfig.imageDir, newest(after)).length() > 0);
    }

    @Test
    public void volumeKeyAndATouchOutsideCloseTheSettingsPanel() throws Exception {
        launch();
        View settings = activity.findViewById(R.id.rl_camera_setting_content);
        activity.findViewById(R.id.btn_camera_setting).performClick();
        // While the panel is open, onKeyDown returns false for volume down, yet the panel closes.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(View.GONE, settings.getVisibility());

        activity.findViewById(R.id.btn_camera_setting).performClick();
        long t = SystemClock.uptimeMillis();
        // A single down outside the panel is consumed (dispatchTouchEvent returns true) and the
        // panel closes.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, 1800, 0)));
        assertEquals(View.GONE, settings.getVisibility());
    }

    @Test
    public void beautyItemAppliesItsLevel() throws Exception {
        launch();
        FilterManager filters = FilterManager.getInstance();
        // Strength 66 is saved under key "90005", type 4, before the panel opens; tapping the nose
        // item must carry it into deform params 90001.
        filters.getStrengthManager().saveStrength("90005", 4, 66);
        activity.findViewById(R.id.btn_camera_beauty).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_beauty_panel).getVisibility());
        idle(200);
        RecyclerView list = beautyPanel().getBeautyRv();
        // The beauty list has 13 items; child 1 must be the nose item, checked by its label.
        assertEquals(13, list.getAdapter().getItemCount());
        View nose = list.getChildAt(1);
        assertEquals("瘦鼻", ((TextView) nose.findViewById(R.id.tv_filter_item_name)).getText().toString());
        nose.findViewById(R.id.rl_filter_item_content).performClick();
        // Gives the tap time to reach the filter manager before the deform params are read.
        idle(300);
        assertEquals(66, filters.getDeformParams(90001).nose);

        // The makeups tab lists the built-in makeups.
        ((RecyclerView) activity.findViewById(R.id.rv_filter_bar)).getChildAt(1)
                .findViewById(R.id.rl_filter_type_item).performClick();
        idle(200);
        assertEquals(View.VISIBLE, beautyPanel().getMakeupsRv().getVisibility());
        // Switching tabs shows the makeups list and hides the beauty list.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void makeupNeedingADownloadShowsTheTipOfflineAndDownloadsOnlineThenApplies() throws Exception {
        // The catalogue the first start fetches lists makeup 201, not downloaded yet; the next
        // start of the page offers it for download.
        launch();
        waitUntil(() -> AppContext.getInstance().getEffectStore().getById(201L) != null);
        page.pause().stop().destroy();
        launch();
        // The item view is fetched after the restart, from the new activity's makeups tab.
        View item = makeup(0);

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the first tap only shows the network-error toast; the saved info
        // is put back for the second tap.
        shadowOf(network).setActiveNetworkInfo(null);
        item.performClick();
        idle(100);
        assertEquals(app.getString(R.string.str_net_error_tips), ShadowToast.getTextOfLatestToast());
        // Slot 13 of selection stays empty, so nothing was applied while offline.
        assertEquals(null, selection().get(13));
        shadowOf(network).setActiveNetworkInfo(online);
        item.performClick();
        waitUntil(() -> AppContext.getInstance().getEffectStore().getById(201L).getLevel() == 3);
        String folder = AppContext.getInstance().getEffectStore().getById(201L).getUnzipPath();
        // After the download, the entry's unzip path must be an existing folder.
        assertTrue(new File(folder).isDirectory());

        // Downloaded, a tap applies it: the lipstick from its folder goes to the chain's lip slot.
        idle(500);
        makeupsList().getChildAt(0).findViewById(R.id.rl_filter_item_content).performClick();
        assertLipstick(folder);
    }

    private void assertLipstick(String folder) throws Exception {
        // Slot 13 must hold CameraParams with filter id 201, category 2 and the download folder as
        // its path.
        CameraParams lips = (CameraParams) selection().get(13);
        assertEquals(201, lips.filterId);
        assertEquals(2, lips.category);
        assertEquals(folder, lips.dirPath);
    }

    /** Opens the beauty panel's makeups tab; the item at the position. */
    private View makeup(int position) throws InterruptedException {
        activity.findViewById(R.id.btn_camera_beauty).performClick();
        idle(300);
        ((RecyclerView) activity.findViewById(R.id.rv_filter_bar)).getChildAt(1)
                .findViewById(R.id.rl_filter_type_item).performClick();
        idle(300);
        // position is a child index of the laid-out list, so that item must be on screen.
        return makeupsList().getChildAt(position).findViewById(R.id.rl_filter_item_content);
    }

    private RecyclerView makeupsList() {
        return beautyPanel().getMakeupsRv();
    }

    @Test
    public void looksPanelChoosesALookSetsItsStrengthAndSwipesToThePrevious() throws Exception {
        launch();
        activity.findViewById(R.id.btn_camera_filter).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_style_filter_container).getVisibility());
        idle(300);
        // The first child of filter_pager is used as the looks RecyclerView.
        ViewGroup looks = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.filter_pager)).getChildAt(0);
        RecyclerView.Adapter<?> list = ((RecyclerView) looks).getAdapter();
        looks.getChildAt(0).performClick();
        // Slot 10 of selection holds the chosen look.
        waitUntil(() -> selection().get(10) != null);
        // The tapped list is redrawn in place, not given a new adapter that starts it over.
        assertSame(list, ((RecyclerView) looks).getAdapter());
        // Kept so that the swipe can be checked by identity.
        Object look = selection().get(10);

        FilterLevelView level = activity.findViewById(R.id.filter_level_view);
        long t = SystemClock.uptimeMillis();
        // A tap at 80% of the level view's width must set the level above 50, and the strength
        // store must hold that same value for its current filter.
        level.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, level.getWidth() * 0.8f, level.getHeight() / 2f, 0));
        level.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, level.getWidth() * 0.8f, level.getHeight() / 2f, 0));
        idle(200);
        assertTrue(level.getLevel() > 50);
        FilterStrengthStore strengths = FilterStrengthStore.getInstance();
        assertEquals(level.getLevel(), strengths.get(strengths.getFilter().getId(), strengths.getFilter().getType()));

        // Closes the looks panel before the swipe on the page.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.fl_style_filter_container).getVisibility());
        // Swipe from x 200 to 800 through the activity's own touch handler.
        swipe(200, 800);
        // The check is by identity, so any different object in slot 10 passes.
        waitUntil(() -> selection().get(10) != look);
    }

    @Test
    public void faceCarouselTapChoosesTheNeighbour() throws Exception {
        launch();
        // A distinct strength, 57, so the later check shows the neighbour's choice applied it.
        FilterManager.getInstance().getStrengthManager().saveStrength("90005", 4, 57);
        PickFaceView pick = activity.findViewById(R.id.pick_face_view);
        // A tap on the right neighbour of the centre item (222 px right of the middle of 1080).
        long t = SystemClock.uptimeMillis();
        pick.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 762, pick.getHeight() / 2f, 0));
        pick.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 762, pick.getHeight() / 2f, 0));
        // An offscreen 1080x300 canvas; the loop draws until index 1 is reached or 100 frames
        // pass, with at least 20 ms of idle per frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 300, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100 && pick.getIndex() != 1; i++) {
            pick.draw(canvas);
            idle(20);
        }
        assertEquals(1, pick.getIndex());
        idle(300);
        // After index 1 is chosen, the saved 57 must reach the nose parameter.
        assertEquals(57, FilterManager.getInstance().getDeformParams(90001).nose);
    }

    @Test
    public void holdingTheShutterRecordsAndOpensTheDecoratePage() throws Exception {
        // The mic is granted here, unlike in the denial test, so holding the shutter records.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        launch();
        String[] before = list(AppConfig.videoDir);
        View shutter = activity.findViewById(R.id.btn_shutter);
        long t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The shutter is held at least 1.5 s before release; the up event's time is taken from the
        // clock at that moment.
        idle(1500);
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // The decorate page is a child of the fragment tagged camera_overlay, and decoratePage
        // returns null until it is added.
        waitUntil(() -> decoratePage() != null);
        assertEquals(before.length + 1, list(AppConfig.videoDir).length);
        // The recorded video's path, passed as the video_path argument, must lie in the video
        // folder.
        assertTrue(decoratePage().getArguments().getString("video_path").startsWith(AppConfig.videoDir));

        // Back closes the decorate page first, leaving the activity running.
        back();
        waitUntil(() -> decoratePage() == null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recordingWithTheMicDeniedForGoodOffersTheSettings() throws Exception {
        launch();
        int videos = list(AppConfig.videoDir).length;
        View shutter = activity.findViewById(R.id.btn_shutter);
        long t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Held for 800 ms without RECORD_AUDIO, so the page requests it instead of recording.
        idle(800);
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The denial is delivered by hand, for the exact request code and permissions the page
        // asked with.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(100);
        // Confirming on the latest dialog must start the app details settings screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The video count is unchanged, so nothing was recorded.
        assertEquals(videos, list(AppConfig.videoDir).length);
    }

    @Test
    public void upgradeInfoShowsThePromptBackInTheForegroundAndInstallsByIntent() throws Exception {
        // never set to 0 and a last-shown day of 0 allow the prompt.
        allowUpgradePrompt(0, 0L);
        launch();
        // The page is paused before the event, so the prompt must wait until resume to appear.
        page.pause();
        postUpgrade();
        // findViewById returns null while the prompt's button is not in the activity's view tree.
        assertEquals(null, activity.findViewById(R.id.btn_upgrade_confirm));
        page.resume();
        idle(500);
        activity.findViewById(R.id.btn_upgrade_confirm).performClick();
        // Polls for the install intent: the APK MIME type, a content URI and the read-grant flag.
        waitUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && "application/vnd.android.package-archive".equals(next.getType())
                    && "content".equals(next.getData().getScheme()) && (next.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
        });
    }

    @Test
    public void upgradePromptIsNotShownWhenDeclinedForGoodOrAlreadyShownToday() throws Exception {
        launch();
        // never set to 1 blocks the prompt even with a last-shown day of 0.
        allowUpgradePrompt(1, 0L);
        postUpgrade();
        assertEquals(null, activity.findViewById(R.id.btn_upgrade_confirm));
        // A last-shown day at the start of today, from StringUtils, blocks it as well.
        allowUpgradePrompt(0, StringUtils.getDayStartMillis(new Date()));
        postUpgrade();
        assertEquals(null, activity.findViewById(R.id.btn_upgrade_confirm));
    }

    @Test
    public void gridAndSettingPanelsTakeTheirTapsWithTheH5ButtonShown() throws Exception {
        launch();
        // The H5 entrance must be shown first, since the panels must take their taps while it is
        // visible.
        waitUntil(() -> activity.findViewById(R.id.iv_h5_entrance).getVisibility() == View.VISIBLE);
        ViewGroup choices = activity.findViewById(R.id.multi_grid_view);
        // Each choice goes through real window touches at view centres; after each one, setting
        // 159 holds its index i.
        for (int i = 0; i < 4; i++) {
            touch(activity, activity.findViewById(R.id.btn_multi_grid), 0.5f);
            touch(activity, choices.getChildAt(i), 0.5f);
            assertEquals(i, AppContext.getInstance().getSettings().getInt(159, -1));
        }
        // The setting panel's empty left part lies over the H5 button.
        touch(activity, activity.findViewById(R.id.btn_camera_setting), 0.5f);
        View settings = activity.findViewById(R.id.rl_camera_setting_content);
        // Touches the settings panel at 10% of its width; the panel stays open and no activity is
        // started.
        touch(activity, settings, 0.1f);
        assertEquals(View.VISIBLE, settings.getVisibility());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backTorchIsOnAgainAfterAPause() throws Exception {
        launch();
        activity.findViewById(R.id.btn_switch_camera).performClick();
        waitUntil(() -> ShadowCamera.getLastOpenedCameraId() == 0 && previewing());
        activity.findViewById(R.id.btn_camera_light).performClick();
        waitUntil(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(parameter("flash-mode")));
        Camera camera = CameraV1.getInstance().getCamera();
        page.pause();
        waitUntil(() -> shadowOf(camera).isReleased());
        // The released camera's torch goes out: it opens again with the flash off.
        Camera device = Camera.open(0);
        Camera.Parameters off = device.getParameters();
        off.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        device.setParameters(off);
        device.release();
        page.resume();
        waitUntil(() -> CameraV1.getInstance().getCamera() != camera && previewing());
        waitUntil(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(parameter("flash-mode")));
    }

    @Test
    public void looksPanelOpenAtARecreateShowsAndClosesOnBack() throws Exception {
        launch();
        activity.findViewById(R.id.btn_camera_filter).performClick();
        page.recreate();
        activity = page.get();
        View panel = activity.findViewById(R.id.fl_style_filter_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        back();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());
    }

    // ---- helpers ----

    private static void allowUpgradePrompt(int never, long lastShownDay) {
        // Writes the never-show flag; the tests use 1 to block the prompt and 0 to allow it.
        AppContext.getInstance().getSettings().setInt(UpgradeHelper.KEY_NEVER_SHOW, never);
        // The last day the prompt was shown, in millis; 0 allows it, and today's start blocks it.
        AppContext.getInstance().getSettings().setLong(UpgradeHelper.KEY_LAST_SHOW_DAY, lastShownDay);
    }

    /** A newer build than this one, its package on the loopback server. */
    private static void postUpgrade() throws InterruptedException {
        UpdateResultEvent event = new UpdateResultEvent();
        // The payload is carried as JSON in resultPath: version code 999 and a package URL on the
        // loopback server.
        event.resultPath = "{\"version\":\"9.9\",\"version_code\":999,\"content\":\"new\",\"url\":\""
                + LoopbackServer.getBaseUrl() + "camera-ui/app.apk\",\"md5\":\"\"}";
        EventBus.getInstance().post(event);
        // Gives the page time to react to the posted event before the caller checks for the
        // prompt.
        idle(500);
    }

    private Fragment decoratePage() {
        // Requires a fragment tagged camera_overlay; its child fragments are searched for the
        // first VideoDecorateFragment.
        for (Fragment child : ((Fragment) activity.getSupportFragmentManager()
                .findFragmentByTag("camera_overlay")).getChildFragmentManager().getFragments()) {
            if (child instanceof VideoDecorateFragment) {
                return child;
            }
        }
        return null;
    }

    private BeautyPanelLayout beautyPanel() {
        return (BeautyPanelLayout)
                ((ViewGroup) activity.findViewById(R.id.fl_beauty_panel)).getChildAt(0);
    }

    @SuppressWarnings("unchecked")
    private SparseArray<Object> selection() throws Exception {
        // Read by reflection from the activity's private selection field; tests index it by slot,
        // 10 for looks and 13 for the lip makeup.
        return (SparseArray<Object>) field(activity, "selection");
    }

    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // The move goes through the midpoint, with y drifting from 800 to 810, so the gesture is
        // almost horizontal.
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 800, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 805, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 810, 0));
    }

    private void launch() throws Exception {
        // Always with a GL surface here; only CameraPhotoTest launches without one.
        page = launchPage(true);
        activity = page.get();
    }

    /** The camera page as the launcher starts it, its camera previewing; with a GL surface if asked. */
    static ActivityController<MainActivity> launchPage(boolean surface) throws Exception {
        // setup takes the activity through create, start, postCreate, resume and visible.
        ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class).setup();
        CameraDisplayView view = page.get().findViewById(R.id.camera_display_view);
        // Polls for up to 10 s until CameraViewHelper reports the camera open and the shadow
        // camera is previewing.
        waitUntil(() -> CameraViewHelper.Companion.isCameraOpened(view) && previewing());
        if (surface) {
            // GL callbacks are called with null GL objects and a 720x1280 surface; CameraPhotoTest
            // shows that capture fails without them.
            view.getFuCameraCore().onSurfaceCreated(null, null);
            view.getFuCameraCore().onSurfaceChanged(null, 720, 1280);
        }
        idle(100);
        return page;
    }

    private static boolean previewing() {
        Camera camera = CameraV1.getInstance().getCamera();
        // False when no camera is open, so it can be polled before the page opens one.
        return camera != null && shadowOf(camera).isPreviewing();
    }

    private String parameter(String name) {
        // String.valueOf turns a null parameter into the text "null", so comparisons against a
        // mode string fail instead of throwing.
        return String.valueOf(CameraViewHelper.Companion.getCameraParameter(
                (CameraDisplayView) activity.findViewById(R.id.camera_display_view), name));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void back() throws InterruptedException {
        // Both down and up are sent because back handling can act on the up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(50);
    }

    /**
     * Goes straight to activity.onTouchEvent, so no view in the window gets the event.
     */
    static void tap(MainActivity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap on the view at the fraction of its width, by its window position, through the page's window. */
    static void touch(MainActivity activity, View view, float fraction) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Window coordinates, so the event reaches whichever view lies on top at that point,
        // through the decor view.
        float x = at[0] + view.getWidth() * fraction;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** Two fingers about the screen's middle, from one span to another. */
    private void pinch(float fromSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        // x 540 is the middle of the 1080 px screen, which is 360dp at xxhdpi.
        float cx = 540;
        float cy = 900;
        activity.onTouchEvent(twoFingers(t, t, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan));
        // The second finger goes down as pointer index 1, shifted into the action's index bits.
        activity.onTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, fromSpan));
        for (int i = 1; i <= 10; i++) {
            // Ten moves with the span interpolated linearly; for example, 600 to 1200 gives 660,
            // 720 and so on up to 1200.
            activity.onTouchEvent(twoFingers(t, t + 10 + i * 16, MotionEvent.ACTION_MOVE, 2, cx, cy, fromSpan + (toSpan - fromSpan) * i / 10));
        }
        // Pointer index 1 lifts first, then the last finger sends ACTION_UP.
        activity.onTouchEvent(twoFingers(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, toSpan));
        activity.onTouchEvent(twoFingers(t, t + 210, MotionEvent.ACTION_UP, 1, cx, cy, toSpan));
    }

    private static MotionEvent twoFingers(long down, long time, int action, int count, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits left of the centre and finger 1 right, each half the span away, so the
            // gap between them equals span.
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers are described by the arrays; meta and button state are 0, precision is 1 on
        // both axes, and device, edge flags, source and flags are 0.
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static Object field(Object o, String name) throws Exception {
        // Walks up the superclasses so inherited private fields are found, and throws only after
        // the whole chain is searched.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // the superclass's
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static String[] list(String dir) {
        String[] names = new File(dir).list();
        return names == null ? new String[0] : names;
    }

    private static String newest(String[] names) {
        // Sorts the caller's array in place and returns the last name; an empty array throws.
        Arrays.sort(names);
        return names[names.length - 1];
    }

    static void idle(long ms) throws InterruptedException {
        // Runs at least once, even for 0 ms; each pass moves the looper clock 20 ms and sleeps 20
        // ms of real time so other threads can progress.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 10 s real-time limit; the condition is checked before each step, so a condition
        // already true returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails with "timed out" once the limit passes and the condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
