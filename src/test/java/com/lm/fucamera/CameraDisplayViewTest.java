/*
 * Runs the camera view inside a real Robolectric activity and checks it against the shadow camera.
 * Each test opens a camera with CameraViewHelper.openCamera and waits on the listener. It then
 * drives the preview, the controller, the GL callbacks or picture taking, and reads the results
 * back from the shadow device, the image provider or the face detector. The waits share three
 * helpers: waitCamera drains the camera thread, whose looper is reached by reflection on
 * CameraV1's handler field; waitUntil polls while idling the main looper; and onGlThread runs work
 * on the view's GL thread and blocks until it finishes.
 */
package com.lm.fucamera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.draletro.beauty.LaunchApp;
import com.lemon.faceu.plugin.camera.helper.CameraViewHelper;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.cvlib.CvlibManager;
import com.lm.cvlib.utils.ImuManager;
import com.lm.fucamera.camera.CameraV1;
import com.lm.fucamera.camera.DefaultCameraConfig;
import com.lm.fucamera.capture.CaptureAction;
import com.lm.fucamera.controller.CameraController;
import com.lm.fucamera.controller.CaptureResult;
import com.lm.fucamera.display.BaseImageProvider;
import com.lm.fucamera.display.CameraDisplayView;
import com.lm.fucamera.display.FaceDetector;
import com.lm.fucamera.display.FuCameraCore;
import com.lm.fucamera.display.PictureCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera page's view: a CameraDisplayView in an activity, its FuCameraCore and controller
 * driving the shadow camera through CameraV1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraDisplayViewTest {
    /**
     * Rebuilt by setUp for every test, so no activity or view carries over between tests.
     */
    private ActivityController<Activity> page;
    private CameraDisplayView view;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class, before any setUp runs.
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // Cameras are registered and the init thread is awaited before the activity and the view
        // are built.
        LaunchApp.registerCameras();
        LaunchApp.waitForInitThread();
        page = Robolectric.buildActivity(Activity.class).setup();
        view = new CameraDisplayView(page.get());
        page.get().setContentView(view);
        // Runs whatever setContentView posted to the main looper, so the view is attached before
        // the test starts.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // Turns the preview off and drains the camera thread first, so no queued camera work runs
        // after the activity is destroyed.
        CameraViewHelper.Companion.setPreviewEnabled(view, false);
        waitCamera();
        page.pause().stop().destroy();
    }

    @Test
    public void openStartPauseResumeStopAndSwitch() throws Exception {
        CaptureResult back = open(false);
        assertFalse(back.frontFacing);
        assertFalse(back.mirrored);
        // The back camera reports 90 degrees here; the front one reports 270 further down.
        assertEquals(90, back.rotation);
        assertTrue(CameraViewHelper.Companion.isCameraOpened(view));
        ShadowCamera device = shadowOf(CameraV1.getInstance().getCamera());
        assertFalse(device.isPreviewing());

        assertTrue(CameraViewHelper.Companion.startCamera(view));
        waitUntil(device::isPreviewing);
        BaseImageProvider provider = provider();
        // The provider states the test expects: 1 while previewing, 2 after pause, 3 after stop.
        assertEquals(1, provider.getState());
        controller().pause();
        assertEquals(2, provider.getState());
        controller().resume();
        assertEquals(1, provider.getState());
        controller().stop();
        // stop is handled on the camera thread, so that thread is drained before the preview flag
        // is read.
        waitCamera();
        assertFalse(device.isPreviewing());
        assertEquals(3, provider.getState());
        // resume after a full stop starts the preview again, asynchronously, so the test polls for
        // it.
        controller().resume();
        waitUntil(device::isPreviewing);
        assertEquals(1, provider.getState());

        // Switching: the back camera is let go and the front one opens mirrored.
        CaptureResult front = open(true);
        // device still holds the back camera's shadow, so this shows the back camera was released
        // when the front one opened.
        assertTrue(device.isReleased());
        assertTrue(front.frontFacing);
        assertTrue(front.mirrored);
        assertEquals(270, front.rotation);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void tapFocusAndMeterZoomClampedFlashAndMirror() throws Exception {
        // Writes zoom support into camera 0's parameters before open(false) opens it: three ratios
        // (1x, 2x, 4x) with the highest index 2.
        Camera setup = Camera.open(0);
        Camera.Parameters zoom = setup.getParameters();
        zoom.set("zoom-supported", "true");
        zoom.set("zoom-ratios", "100,200,400");
        zoom.set("max-zoom", "2");
        setup.setParameters(zoom);
        setup.release();
        open(false);
        Camera device = CameraV1.getInstance().getCamera();

        // A tap in the middle of a 1080x1920 view focuses on the middle of the sensor only.
        CameraViewHelper.Companion.setFocusArea(view, new Point(540, 960), 1080, 1920);
        waitCamera();
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        // A centred tap gives an area centred on 0 in the camera's -1000..1000 area space.
        assertEquals(new Rect(-84, -150, 84, 150), device.getParameters().getFocusAreas().get(0).rect);
        // A focus request alone sets no metering area.
        assertEquals(null, device.getParameters().getMeteringAreas());
        // Completes the pending autofocus before metering is requested.
        shadowOf(device).invokeAutoFocusCallback(true, device);
        CameraViewHelper.Companion.setMeteringArea(view, new Point(540, 960), 1080, 1920);
        waitCamera();
        assertEquals(1, device.getParameters().getMeteringAreas().size());

        // setZoom is applied without a camera-thread wait, and out-of-range values are clamped: 10
        // gives index 2 and 0.01 gives index 0.
        CameraViewHelper.Companion.setZoom(view, 10f);
        assertEquals(2, device.getParameters().getZoom());
        CameraViewHelper.Companion.setZoom(view, 0.01f);
        assertEquals(0, device.getParameters().getZoom());
        // 1.8 lands on index 1, the 200 ratio, rather than on the 100 ratio below it.
        CameraViewHelper.Companion.setZoom(view, 1.8f);
        assertEquals(1, device.getParameters().getZoom());

        CameraViewHelper.Companion.setFlashEnabled(view, true);
        waitCamera();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
        // Changing the mirror setting keeps the torch on.
        CameraViewHelper.Companion.setMirrored(view, true);
        waitCamera();
        assertTrue(CameraV1.getInstance().getCaptureResult().mirrored);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device.getParameters().getFlashMode());
        CameraViewHelper.Companion.setFlashEnabled(view, false);
        waitCamera();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, device.getParameters().getFlashMode());
    }

    @Test
    public void configPolicyChoosesSizesAndFpsAndParametersAreSet() throws Exception {
        CaptureResult result = open(false, 24);
        // 640x480 is the preview closest to 720x1280 that fits; the picture is the largest of the
        // same shape within 1920; the fps the highest not above 24.
        assertEquals(new Point(640, 480), result.previewSize);
        assertEquals(new Point(800, 600), result.pictureSize);
        // With a 24 fps ceiling, the frame rate chosen is 15.
        assertEquals("15", CameraViewHelper.Companion.getCameraParameter(view, "preview-frame-rate"));
        assertEquals("800x600", CameraViewHelper.Companion.getCameraParameter(view, "picture-size"));

        controller().setCameraParameter("iso", 400);
        waitCamera();
        assertEquals("400", CameraViewHelper.Companion.getCameraParameter(view, "iso"));
        // A null view gives an empty string rather than an error.
        assertEquals("", CameraViewHelper.Companion.getCameraParameter(null, "iso"));
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void takenPictureIsTurnedByTheCameraRotationAndMirroredOnTheFront() throws Exception {
        open(false);
        startPreview();
        Bitmap back = takePicture();
        // The 80x60 picture turned by 90 degrees becomes 60x80, and its red top-left quarter moves
        // to the top right.
        assertEquals(60, back.getWidth());
        assertEquals(80, back.getHeight());
        assertRed(back.getPixel(50, 10));
        assertBlue(back.getPixel(10, 10));
        // Taking a picture leaves the provider previewing.
        assertEquals(1, provider().getState());

        open(true);
        Bitmap front = takePicture();
        assertEquals(60, front.getWidth());
        // With 270 degrees plus mirroring, the red quarter ends up bottom right.
        assertRed(front.getPixel(50, 70));
        assertBlue(front.getPixel(10, 70));
    }

    @Test
    public void previewFramesReachDetectorRendererAndLastFrameBitmap() throws Exception {
        final FuCameraCore core = previewOneFrame();
        onGlThread(() -> core.onDrawFrame(null));

        Bitmap last = provider().getLastBitmap();
        // The 640x480 sensor frame turned by 90 degrees gives a 480x640 bitmap.
        assertEquals(480, last.getWidth());
        assertEquals(640, last.getHeight());
        // The bright left half of the sensor image is the top once turned by 90 degrees.
        assertTrue(Color.red(last.getPixel(240, 100)) > 200);
        assertTrue(Color.red(last.getPixel(240, 540)) < 50);
    }

    @Test
    public void glCaptureHandsBackTheFrameAsCaptureResult() throws Exception {
        final FuCameraCore core = previewOneFrame();
        final AtomicReference<com.lm.fucamera.display.CaptureResult> captured = new AtomicReference<>();
        // The capture result is set during the next onDrawFrame, so it can be read as soon as
        // onGlThread returns.
        CameraViewHelper.Companion.setCaptionAction(view, new CaptureAction(8, captured::set));
        onGlThread(() -> core.onDrawFrame(null));
        com.lm.fucamera.display.CaptureResult result = captured.get();
        assertNotNull(result);
        assertEquals(480, result.getPixelFrame().width);
        assertEquals(640, result.getPixelFrame().height);
        assertTrue(result.getWidth() > 0 && result.getHeight() > 0);
    }

    @Test
    public void faceDetectionRunsThroughCvlibOnTheStandIn() throws Exception {
        previewOneFrame();
        FaceDetector detector = view.getFuCameraCore().getFaceDetector();
        CvlibManager manager = detector.getCvlibManager();
        assertNotNull(manager);
        FaceFrame result = FaceFrame.create();
        // The flat synthetic frame holds no face, so the count is 0.
        detector.fetchResult(result, 720, 1280);
        assertEquals(0, result.faceCount);
        // The frame was detected as the back camera shows it: turned by 90 degrees, not mirrored.
        assertEquals(90, result.meta.rotation);
        assertFalse(result.meta.mirrored);

        SensorManager sensors = (SensorManager)
                page.get().getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer so that startImu has a sensor to register with.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        manager.startImu(true);
        // The IMU counts as running while an ImuManager is among the sensor manager's listeners.
        assertTrue(imuListening(sensors));
        manager.startImu(false);
        assertFalse(imuListening(sensors));
    }

    private static boolean imuListening(SensorManager sensors) {
        // Returns true on the first ImuManager listener and false if there is none.
        for (SensorEventListener listener : shadowOf(sensors).getListeners()) {
            if (listener instanceof ImuManager) {
                return true;
            }
        }
        return false;
    }

    /** Opens the back camera, sets up the GL surface, previews and lets one frame be detected. */
    private FuCameraCore previewOneFrame() throws Exception {
        open(false);
        final FuCameraCore core = view.getFuCameraCore();
        // The surface callbacks receive null GL arguments and run on the GL thread, in the order
        // the GL thread would call them.
        onGlThread(() -> {
            core.onSurfaceCreated(null, null);
            core.onSurfaceChanged(null, 720, 1280);
        });
        startPreview();
        final CountDownLatch detected = new CountDownLatch(1);
        // The frame has no face, so detection reports a lost face; that callback is the signal
        // that one frame went through.
        provider().setFaceCallback(new BaseImageProvider.FaceCallback() {
            @Override
            public void onFaceDetected(Rect faceRect, PointF[] points) {
            }

            @Override
            public void onFaceLost() {
                detected.countDown();
            }
        });
        // Feeds one NV21 frame sized like the 640x480 preview chosen for a 720x1280 request.
        shadowOf(CameraV1.getInstance().getCamera()).invokePreviewCallback(nv21(640, 480));
        assertTrue(detected.await(10, TimeUnit.SECONDS));
        return core;
    }

    /** The shadow camera hands the picture callback a real JPEG: 80x60, red top-left quarter on blue. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera this shadow belongs to, passed back to the JPEG callback.
         */
        @RealObject
        private Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            for (int x = 0; x < 40; x++) {
                for (int y = 0; y < 30; y++) {
                    // Fills x 0..39 and y 0..29 with red, the top-left quarter of the 80x60
                    // picture.
                    picture.setPixel(x, y, Color.RED);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG quality 95 keeps the colours clear of the thresholds in assertRed and
            // assertBlue.
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    private Bitmap takePicture() throws Exception {
        final AtomicReference<Bitmap> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        view.getFuCameraCore().takePicture(new PictureCapture.BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                result.set(bitmap);
                done.countDown();
            }

            @Override
            public void onFailed() {
                // A failure also releases the latch, so the wait ends and the null result fails
                // with "no picture".
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull("no picture", result.get());
        return result.get();
    }

    private void startPreview() throws Exception {
        assertTrue(CameraViewHelper.Companion.startCamera(view));
        // Waits for the provider to report previewing (state 1), then drains the camera thread so
        // any follow-up camera work has finished.
        waitUntil(() -> provider().getState() == 1);
        waitCamera();
    }

    private void onGlThread(final Runnable task) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // If the task throws, countDown is never reached and the await fails after 10 seconds.
        view.runOnGLThread(() -> {
            task.run();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** NV21 with a bright left half and a dark right half, neutral colour. */
    private static byte[] nv21(int width, int height) {
        // Luma is width*height bytes and the interleaved chroma adds half as much again; for
        // 640x480 that is 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma is 235 for x below width/2 (320 for a 640-wide frame) and 16 for the rest;
                // the byte cast keeps the unsigned bit pattern.
                data[y * width + x] = (byte) (x < width / 2 ? 235 : 16);
            }
        }
        // A chroma value of 128 carries no colour, so the image is grey with a bright left half.
        Arrays.fill(data, width * height, data.length, (byte) 128);
        return data;
    }

    private static void assertRed(int color) {
        // The hex form of the colour is the failure message, and JPEG colours only need to fall
        // within the thresholds.
        assertTrue(Integer.toHexString(color), Color.red(color) > 200 && Color.blue(color) < 60);
    }

    private static void assertBlue(int color) {
        assertTrue(Integer.toHexString(color), Color.blue(color) > 200 && Color.red(color) < 60);
    }

    private CaptureResult open(boolean front) throws Exception {
        // Opens the camera with a 30 fps ceiling.
        return open(front, 30);
    }

    private CaptureResult open(boolean front, int maxFps) throws Exception {
        final AtomicReference<CaptureResult> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        // Asks for a 720x1280 preview; the listener fires once the camera is open or has failed.
        CameraViewHelper.Companion.openCamera(view, new DefaultCameraConfig(front, 720, 1280, maxFps, true),
                new CameraController.CaptureListener() {
                    @Override
                    public void onCaptured(CaptureResult r) {
                        result.set(r);
                        done.countDown();
                    }

                    @Override
                    public void onError() {
                        // An error also releases the latch, so a failed open shows up as "camera
                        // did not open".
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull("camera did not open", result.get());
        return result.get();
    }

    private CameraController controller() {
        return view.getFuCameraCore().getController();
    }

    private BaseImageProvider provider() {
        // The cast assumes the core's provider is a BaseImageProvider.
        return (BaseImageProvider) view.getFuCameraCore().getImageProvider();
    }

    /** Waits until the camera thread has handled everything sent so far. */
    private static void waitCamera() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The marker runs after everything already queued ahead of it on the camera looper, so its
        // countdown shows that work is done.
        new Handler(cameraLooper()).post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static Looper cameraLooper() throws Exception {
        // Reads CameraV1's private handler field by reflection, so renaming that field breaks
        // every camera wait.
        Field field = CameraV1.class.getDeclaredField("handler");
        field.setAccessible(true);
        return ((Handler) field.get(CameraV1.getInstance())).getLooper();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Checks the condition first, then fails after 10 seconds, idling the main looper and
        // sleeping 20 ms between checks so main-thread posts can move forward.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
