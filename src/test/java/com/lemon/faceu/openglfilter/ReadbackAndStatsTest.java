/*
 * Robolectric tests, run with native graphics and a shadow that records GL calls into
 * FilterChainDrawTest.calls, check four paths. These are the PBO reader's lagged readback through
 * a watermark filter, HQ capture leaving the 2X type after a slow capture, the fps reporter's
 * switch_effect event, and the decorate manager's take-picture bitmap. A loopback server starts
 * once for the class and cameras are registered before each test. Camera tests open a camera
 * through CameraViewHelper and synchronise with its handler thread, and each test that builds an
 * activity tears it down at the end.
 */
package com.lemon.faceu.openglfilter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.albumimport.CombineInfoBuilder;
import com.draletro.beauty.basic.filter.style.FilterManager;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.watermark.WatermarkFilter;
import com.lemon.faceu.openglfilter.encoder.FrameReader;
import com.lemon.faceu.openglfilter.encoder.PboImageReader;
import com.lemon.faceu.plugin.camera.decorate.DecorateManager;
import com.lemon.faceu.plugin.camera.fpsreport.FpsReporter;
import com.lemon.faceu.plugin.camera.helper.CameraViewHelper;
import com.lemon.faceu.plugin.camera.hqcapture.HqCaptureHelper;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.plugin.camera.misc.ExtendedCameraParams;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.lm.camerabase.common.CameraOrientation;
import com.lm.camerabase.stats.StatsEvent;
import com.lm.camerabase.stats.StatsRecorder;
import com.lm.fucamera.camera.CameraV1;
import com.lm.fucamera.camera.DefaultCameraConfig;
import com.lm.fucamera.controller.CameraController;
import com.lm.fucamera.controller.CaptureResult;
import com.lm.fucamera.display.CameraDisplayView;
import com.ss.android.common.applog.AppLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4 of the GL effect framework: frame readback through the recorder's watermark filter, the
 * HQ-capture fallback, the camera perf reports and the decorate page's picture bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FilterChainDrawTest.GlCalls.class)
public class ReadbackAndStatsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, before any setUp runs.
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        LaunchApp.registerCameras();
        // Each test body begins only after this wait returns.
        LaunchApp.waitForInitThread();
    }

    @Test
    public void readbackDrawsEachFrameThroughTheWatermarkAndHandsItOnWithItsOwnTimestamp() throws Exception {
        // Synchronized because the listener is called back asynchronously, which is why the test
        // waits on a semaphore below.
        final List<Long> frames = Collections.synchronizedList(new ArrayList<Long>());
        PboImageReader reader = new PboImageReader(new WatermarkFilter("default", 1));
        reader.setListener(new FrameReader.FrameListener() {
            @Override
            public void onFrameAvailable(long presentationTimeUs, ByteBuffer buffer, int width, int bytesPerRow,
                                         int height, CameraOrientation orientation) {
                // 720 * 1280 * 4 = 3,686,400 bytes, one frame at four bytes per pixel, and a row
                // of 720 * 4 = 2880 bytes means rows carry no padding.
                assertEquals(720 * 1280 * 4, buffer.capacity());
                assertEquals(720 * 4, bytesPerRow);
                frames.add(presentationTimeUs);
            }
        });
        // Before startRecording nothing is read, so no semaphore comes back.
        assertNull(reader.acquireSemaphore(5, 100, false));
        reader.startRecording(null, 720, 1280);
        // The first call after starting, with timestamp 0, also returns null.
        assertNull(reader.acquireSemaphore(5, 0, false));

        // One frame of lag: a frame is drawn when the next arrives, and its pixels are handed on
        // one pass later, with its own timestamp.
        FilterChainDrawTest.calls.clear();
        reader.acquireSemaphore(5, 100, false);
        // Only the semaphore for the 200 call is kept and waited on.
        Semaphore second = reader.acquireSemaphore(6, 200, false);
        reader.acquireSemaphore(7, 300, false);
        reader.acquireSemaphore(8, 400, false);
        // Once that semaphore is released and recording stops, the listener must have seen only
        // timestamp 100, and the recorded GL calls must hold exactly two draws, whatever the 300
        // and 400 calls produced.
        assertTrue(second.tryAcquire(10, TimeUnit.SECONDS));
        reader.stopRecording();
        assertEquals("[100]", frames.toString());
        // Counts the shadow's recorded entries that start with "draw ", ignoring every other GL
        // call.
        int draws = 0;
        for (String call : FilterChainDrawTest.calls) {
            draws += call.startsWith("draw ") ? 1 : 0;
        }
        assertEquals(2, draws);
    }

    @Test
    public void slowTwoXCaptureFallsBackToTheXTypeAt1920() throws Exception {
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        CameraDisplayView view = new CameraDisplayView(page.get());
        page.get().setContentView(view);
        CameraController controller = view.getFuCameraCore().getController();
        openCamera(view);

        // Both the 2X type and the video type are switched on before any capture result is
        // reported.
        HqCaptureHelper.setHqWith2XType(1);
        HqCaptureHelper.setHqWithVideoType(1);
        HqCaptureHelper.onCaptureResult(true, 2500, controller);
        // A failed capture taking 9000 ms leaves the 2X type on, as the next assertion checks.
        HqCaptureHelper.onCaptureResult(false, 9000, controller);
        assertTrue(HqCaptureHelper.isHqWith2XType());
        // A successful capture that takes 3000 ms with the 2X type still on is what moves the
        // helper to the X type.
        HqCaptureHelper.onCaptureResult(true, 3000, controller);
        // The flags are read only after the camera handler has run everything queued before the
        // marker, so work posted there by the previous call has finished.
        waitCamera();
        assertTrue(HqCaptureHelper.isHqWithXType());
        assertTrue(!HqCaptureHelper.isHqWith2XType() && !HqCaptureHelper.isHqWithVideoType());
        // Preview is turned off before the activity is paused, stopped and destroyed.
        CameraViewHelper.Companion.setPreviewEnabled(view, false);
        page.pause().stop().destroy();
    }

    @Test
    public void effectSwitchIsReportedWithStageTimesAndAveragedFps() throws Exception {
        // The camera page's core registers the stats handler; the camera posts its events to it.
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
        page.get().setContentView(new CameraDisplayView(page.get()));
        // The 1280x720 point in this size event is what later appears as preview_size "1280x720".
        StatsRecorder.getInstance().getRecorder().record(StatsEvent.createWithSize(10, new Point(1280, 720)));
        // The camera page tells the reporter the camera it opened: here the rear one.
        FpsReporter.getInstance().setFrontCamera(false);
        ExtendedCameraParams beauty = new ExtendedCameraParams();
        beauty.category = 1;
        beauty.subType = 3;
        beauty.filterId = 41;
        beauty.dirPath = "none";
        SparseArray<CameraParams> selection = new SparseArray<>();
        selection.put(1, beauty);
        // Building combine info for this selection is what puts filter id 41 into the event as
        // smooth_id.
        new CombineInfoBuilder(FilterManager.getInstance(), false).build(selection, -413L);

        Looper reporter = looper("fps-reporter");
        // The reporter thread is advanced 3000 ms before any fps samples are recorded.
        shadowOf(reporter).idleFor(Duration.ofMillis(3000));
        // Three samples averaging (30 + 20 + 25) / 3 = 25 give draw_fps "25".
        for (int fps : new int[]{30, 20, 25}) {
            StatsRecorder.getInstance().getRecorder().record(StatsEvent.createWithValue(25, fps));
        }
        int before = AppLog.getEvents().size();
        // Advancing a further 5000 ms must emit exactly one new AppLog event.
        shadowOf(reporter).idleFor(Duration.ofMillis(5000));
        List<String> events = AppLog.getEvents();
        assertEquals(before + 1, events.size());
        String event = events.get(before);
        assertTrue(event, event.startsWith("switch_effect "));
        // The part after the "switch_effect " prefix is parsed as JSON.
        JSONObject params = new JSONObject(event.substring("switch_effect ".length()));
        assertEquals("41", params.getString("smooth_id"));
        // "rear" follows from setFrontCamera(false) above.
        assertEquals("rear", params.getString("camera"));
        assertEquals("1280x720", params.getString("preview_size"));
        assertEquals("25", params.getString("draw_fps"));
        page.pause().stop().destroy();
    }

    @Test
    public void takePictureBitmapIsBlankBeforePrepareAndTheRenderedOneAfter() throws Exception {
        DecorateManager manager = DecorateManager.getInstance();
        // Clearing the bitmaps and marking init as failed puts the manager in its unprepared
        // state.
        manager.clearBitmaps();
        manager.onInitFailed();
        Bitmap blank = manager.getTakePictureBitmap();
        // Unprepared, it returns a bitmap sized to the screen rather than null.
        assertEquals(DeviceInfo.getScreenWidth(), blank.getWidth());
        assertEquals(DeviceInfo.getScreenHeight(), blank.getHeight());

        final Bitmap rendered = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // After prepare and startLoadContent the supplier's own instance is returned, which
        // assertSame checks by identity.
        manager.prepare(() -> rendered);
        manager.startLoadContent();
        assertSame(rendered, manager.getTakePictureBitmap());
        manager.release();
    }

    // ---- helpers ----

    private static Looper looper(String threadName) {
        // Searches every looper Robolectric tracks by thread name and fails the test with an
        // AssertionError if none matches.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (threadName.equals(looper.getThread().getName())) {
                return looper;
            }
        }
        throw new AssertionError("no looper " + threadName);
    }

    private static void openCamera(CameraDisplayView view) throws Exception {
        // The latch is counted down on error as well as success, so the await cannot hang when
        // opening fails.
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array holds the result because the anonymous listener can only capture
        // effectively final locals.
        final CaptureResult[] opened = new CaptureResult[1];
        CameraViewHelper.Companion.openCamera(view, new DefaultCameraConfig(false, 720, 1280, 30, true),
                new CameraController.CaptureListener() {
                    @Override
                    public void onCaptured(CaptureResult r) {
                        opened[0] = r;
                        done.countDown();
                    }

                    @Override
                    public void onError() {
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // On the error path opened[0] stays null, so this assertion fails the test.
        assertNotNull(opened[0]);
    }

    private static void waitCamera() throws Exception {
        // Reads CameraV1's private handler field by reflection to reach the camera thread's
        // looper.
        Field field = CameraV1.class.getDeclaredField("handler");
        field.setAccessible(true);
        final CountDownLatch done = new CountDownLatch(1);
        // Messages on a looper run in order, so this countdown runs only after everything queued
        // on the camera thread before it.
        new Handler(((Handler) field.get(CameraV1.getInstance())).getLooper()).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
