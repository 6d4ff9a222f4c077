/*
 * Checks how MainActivity handles the camera under Robolectric's shadow Camera and sensors. It
 * covers preview size and rate choice, tap-to-focus and the exposure bar, release on pause and
 * reopening on resume, and the soft light during a photo. It also checks stats events, the filter
 * button with its panel open, and overlay fragment and sensor listener counts across recreates,
 * plus camera timing reports. setUp only prepares the page, and each test calls launch itself, so
 * camera parameters or sensors can be set before the page opens. AppLog events are counted from an
 * index taken just before the action, so earlier events are ignored. Tests that end the page
 * themselves set page to null so tearDown skips it.
 */
package com.draletro.beauty.mainpage;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.draletro.beauty.decorate.VideoDecorateFragment;
import com.lemon.faceu.plugin.camera.fpsreport.CameraTimeRecorder;
import com.lemon.faceu.plugin.camera.fpsreport.FpsReporter;
import com.lemon.faceu.plugin.camera.helper.CameraViewHelper;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.lm.camerabase.config.AppContext;
import com.lm.fucamera.camera.CameraV1;
import com.lm.fucamera.display.CameraDisplayView;
import com.meiyanmeizhuangzipaixangji.com.R;
import com.ss.android.common.applog.AppLog;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.draletro.beauty.mainpage.MainActivityTest.field;
import static com.draletro.beauty.mainpage.MainActivityTest.idle;
import static com.draletro.beauty.mainpage.MainActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera page's hold on the camera device (size, focus, exposure, release) and its other
 * controls, each from MainActivity as the launcher starts it, with the shadow cameras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CameraDeviceTest {
    private Application app;
    private ActivityController<MainActivity> page;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivityTest.prepareCameraPage();
    }

    @After
    public void tearDown() {
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    @Test
    public void previewTakesThePagesSizeAndRate() throws Exception {
        // Camera 1 is opened, given these size and rate lists, and released before launch, so the
        // page's own open sees the lists.
        Camera setup = Camera.open(1);
        Camera.Parameters sizes = setup.getParameters();
        sizes.set("preview-size-values", "640x480,1280x720,1920x1080,3840x2160");
        sizes.set("preview-frame-rate-values", "15,30,60");
        setup.setParameters(sizes);
        setup.release();
        launch();
        Camera.Parameters chosen = CameraV1.getInstance().getCamera().getParameters();
        // From 640x480 up to 3840x2160 and 15, 30 or 60, the page must pick 1280x720 at 30.
        assertEquals(1280, chosen.getPreviewSize().width);
        assertEquals(720, chosen.getPreviewSize().height);
        assertEquals(30, chosen.getPreviewFrameRate());
    }

    @Test
    public void tapAtThePreviewCentreFocusesTheCentreAndTheBarReachesTheCameraMin() throws Exception {
        launch();
        View preview = activity.findViewById(R.id.camera_display_view);
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        // The tap is at the preview's centre in window coordinates.
        MainActivityTest.tap(activity, at[0] + preview.getWidth() / 2f, at[1] + preview.getHeight() / 2f);
        waitUntil(() -> shadowOf(CameraV1.getInstance().getCamera()).hasRequestedAutoFocus());
        Rect area = CameraV1.getInstance().getCamera().getParameters().getFocusAreas().get(0).rect;
        // Focus areas use the camera's -1000..1000 space, where the preview centre maps to about
        // 0; the tolerance of 2 allows for rounding.
        assertTrue(area.toString(), Math.abs(area.centerX()) <= 2 && Math.abs(area.centerY()) <= 2);

        // The bar dragged to its bottom: the camera's min (-6 for the shadow camera, step 0.5).
        View bar = activity.findViewById(R.id.exposure_adjust_bar);
        // The idle lets work posted by the tap run before the bar is dragged.
        idle(400);
        long t = SystemClock.uptimeMillis();
        // The drag starts halfway down the bar and ends at its bottom edge.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, bar.getHeight(), 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, bar.getHeight(), 0));
        waitUntil(() -> "-6".equals(String.valueOf(CameraViewHelper.Companion.getCameraParameter(
                (CameraDisplayView) preview, "exposure-compensation"))));
    }

    @Test
    public void pauseReleasesTheCameraAndResumeOpensItAgain() throws Exception {
        launch();
        // The first camera is kept, so the check below can tell a newly opened one apart from it.
        Camera camera = CameraV1.getInstance().getCamera();
        page.pause();
        // Release is polled, so it may happen after pause returns; inBackground is checked only
        // after stop.
        waitUntil(() -> shadowOf(camera).isReleased());
        page.stop();
        assertTrue(AppContext.inBackground);
        page.start().resume();
        assertEquals(false, AppContext.inBackground);
        // A different camera object must be open and previewing after resume.
        waitUntil(() -> CameraV1.getInstance().getCamera() != null && CameraV1.getInstance().getCamera() != camera
                && shadowOf(CameraV1.getInstance().getCamera()).isPreviewing());
    }

    @Test
    public void frontSoftLightLightsTheScreenWhileThePhotoIsTaken() throws Exception {
        launch();
        activity.findViewById(R.id.btn_camera_setting).performClick();
        activity.findViewById(R.id.btn_camera_light).performClick();
        activity.findViewById(R.id.btn_shutter).performClick();
        View light = activity.findViewById(R.id.view_soft_light);
        // Both checks run right after the click; the light then hides itself, and brightness must
        // return to no override.
        assertEquals(View.VISIBLE, light.getVisibility());
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.getWindow().getAttributes().screenBrightness, 0f);
        waitUntil(() -> light.getVisibility() == View.GONE);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void startSettingsAndTheOpenedCameraReachTheStats() throws Exception {
        // Only events logged after this index count.
        int before = AppLog.getEvents().size();
        launch();
        activity.findViewById(R.id.btn_camera_setting).performClick();
        String events = AppLog.getEvents().subList(before, AppLog.getEvents().size()).toString();
        assertTrue(events, events.contains("launch_app") && events.contains("click_setting_camera_page"));
        // Read by reflection right after launch: FpsReporter must record the front camera, and the
        // recorder must have started.
        assertEquals(true, field(FpsReporter.getInstance(), "frontCamera"));
        assertEquals(true, field(CameraTimeRecorder.getInstance(), "mStart"));

        activity.findViewById(R.id.btn_camera_setting).performClick();
        activity.findViewById(R.id.btn_switch_camera).performClick();
        // Polled, since the flag may change only after the click has returned.
        waitUntil(() -> Boolean.FALSE.equals(field(FpsReporter.getInstance(), "frontCamera")));
    }

    @Test
    public void filterButtonTakesATapWithTheLooksPanelOpen() throws Exception {
        launch();
        View button = activity.findViewById(R.id.btn_camera_filter);
        // performClick opens the panel; the real touch after the idle goes through the activity at
        // the button's centre, so the open panel must let that tap reach the button, which closes
        // the panel.
        button.performClick();
        View panel = activity.findViewById(R.id.fl_style_filter_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        idle(300);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void recreateKeepsOneOverlay() throws Exception {
        launch();
        page.recreate();
        activity = page.get();
        int overlays = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Counts only the activity's own fragments of this type; exactly one must survive the
            // recreate.
            overlays += fragment instanceof CameraOverlayFragment ? 1 : 0;
        }
        assertEquals(1, overlays);
        // The activity's overlayFragment field must be the same object the fragment manager holds
        // under the tag camera_overlay.
        assertTrue(field(activity, "overlayFragment") == activity.getSupportFragmentManager().findFragmentByTag("camera_overlay"));
    }

    @Test
    public void recordingWithThePhoneTurnedOpensTheDecoratePageWithThatOrientation() throws Exception {
        // The sensor is added before launch, so the page can register on it when it opens.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(gravity);
        launch();
        // Left side down: gravity along the phone's x axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{9.8f, 0f, 0f}).build());
        View shutter = activity.findViewById(R.id.btn_shutter);
        long t = SystemClock.uptimeMillis();
        // The press is held through 1500 ms of idle and released at the current time, which starts
        // a recording rather than a photo.
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(1500);
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        FragmentManager overlay = ((CameraOverlayFragment) field(activity, "overlayFragment")).getChildFragmentManager();
        waitUntil(() -> overlay.getFragments().stream().anyMatch(f -> f instanceof VideoDecorateFragment));
        Bundle args = overlay.getFragments().stream()
                .filter(f -> f instanceof VideoDecorateFragment).findFirst().get().getArguments();
        // The decorate page's arguments must carry 1 and 270 for the orientation sent before the
        // press.
        assertEquals(1, args.getInt("phoneDirection"));
        assertEquals(270, args.getInt("phoneOrigDegress"));
    }

    @Test
    public void oneAccelerometerListenerIsLeftAfterRecreatesAndTheEnd() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        launch();
        for (int i = 0; i < 3; i++) {
            page.recreate();
        }
        page.pause().stop().destroy();
        page = null;
        // After three recreates and the destroy, exactly one listener may remain; page is set to
        // null so tearDown does not end it again.
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void recreatesReportOneLaunch() throws Exception {
        int before = AppLog.getEvents().size();
        launch();
        for (int i = 0; i < 3; i++) {
            page.recreate();
        }
        // The trailing space in "launch_app " keeps other event names that share that prefix out
        // of the count.
        assertEquals(1, AppLog.getEvents().subList(before, AppLog.getEvents().size()).stream()
                .filter(e -> e.startsWith("launch_app ")).count());
    }

    @Test
    public void eachCameraRunsTimingsAreReportedOnceAtASwitchARecreateAResumeAndTheEnd() throws Exception {
        launch();
        previewFrames();
        int before = AppLog.getEvents().size();
        activity.findViewById(R.id.btn_switch_camera).performClick();
        // Switching cameras ends a run, so one timing report must follow.
        waitUntil(() -> timingReports(before).size() == 1);
        previewFrames();
        int beforeRecreate = AppLog.getEvents().size();
        page.recreate();
        activity = page.get();
        // The wait ensures the recorder has started again on the recreated page before the report
        // count is checked.
        waitUntil(() -> Boolean.TRUE.equals(field(CameraTimeRecorder.getInstance(), "mStart")));
        assertEquals(1, timingReports(beforeRecreate).size());
        previewFrames();
        // A pause, then a resume with the main thread held a moment: the run before has only its own frames.
        int beforeResume = AppLog.getEvents().size();
        page.pause();
        // The sleeps hold the test's thread, which is the main thread, through the pause and just
        // after the resume.
        Thread.sleep(1500);
        page.resume();
        Thread.sleep(300);
        previewFrames();
        assertEquals(1, timingReports(beforeResume).size());
        String report = timingReports(beforeResume).get(0);
        Matcher average = Pattern.compile("preview_base_average_time\\D+([0-9.]+)").matcher(report);
        // The regex takes the first number after preview_base_average_time; it must stay under
        // 300, far below the 1500 ms the thread was held.
        assertTrue(report, average.find() && Float.parseFloat(average.group(1)) < 300);
        int beforeEnd = AppLog.getEvents().size();
        page.pause().stop().destroy();
        page = null;
        // Destroying the page must produce exactly one more report.
        assertEquals(1, timingReports(beforeEnd).size());
    }

    /** Frames of the open camera's preview, each timed by the recorder. */
    private static void previewFrames() throws Exception {
        waitUntil(() -> CameraV1.getInstance().getCamera() != null && shadowOf(CameraV1.getInstance().getCamera()).isPreviewing());
        Camera camera = CameraV1.getInstance().getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 4; i++) {
            // Each buffer is sized width*height*3/2, the NV21 frame size; at 1280x720 that is
            // 1382400 bytes. Four frames are sent, each followed by a 50 ms idle.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            idle(50);
        }
    }

    private static List<String> timingReports(int from) {
        // Only camera_time_record events that carry preview_base_average_time count as timing
        // reports.
        return AppLog.getEvents().subList(from, AppLog.getEvents().size()).stream()
                .filter(e -> e.startsWith("camera_time_record ") && e.contains("preview_base_average_time"))
                .collect(Collectors.toList());
    }

    private void launch() throws Exception {
        page = MainActivityTest.launchPage(true);
        activity = page.get();
    }
}
