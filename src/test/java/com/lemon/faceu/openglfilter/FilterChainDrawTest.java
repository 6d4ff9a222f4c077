/*
 * Draws real camera preview frames through a chain that CombineInfoBuilder built from five camera
 * selections plus an installed sticker, and checks the order of GL and engine calls. The shadows
 * GlCalls and EngineCalls append to the shared calls list from the GL thread. frame() turns that
 * list into pass names by mapping program ids, read by reflection, to slots. The order is: setUp
 * creates the activity and view, startPreview opens the camera and surface, buildChain,
 * setFilterChain, then drawFrame. calls is cleared before each phase, so each assertion sees only
 * that phase.
 */
package com.lemon.faceu.openglfilter;

import android.app.Activity;
import android.opengl.GLES20;
import android.util.SparseArray;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.albumimport.CombineInfoBuilder;
import com.draletro.beauty.basic.filter.style.FilterManager;
import com.lemon.faceu.common.storage.FilterStrengthStore;
import com.lemon.faceu.fupi.FuPi;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.FaceGroupFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.PersonFaceData;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilter;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.SegmentFilterGroup;
import com.lemon.faceu.plugin.camera.helper.CameraViewHelper;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.plugin.camera.misc.ExtendedCameraParams;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.lm.fucamera.camera.CameraV1;
import com.lm.fucamera.camera.DefaultCameraConfig;
import com.lm.fucamera.controller.CameraController;
import com.lm.fucamera.controller.CaptureResult;
import com.lm.fucamera.display.BaseImageProvider;
import com.lm.fucamera.display.CameraDisplayView;
import com.lm.fucamera.display.FuCameraCore;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3 of the GL effect framework: the chain CombineInfoBuilder builds runs through FilterRenderer
 * on each frame the camera renderer (FuCameraCore / DisplayRender) draws. GL and the pi engine are
 * watched at their calls: programs made, programs drawn, framebuffers bound, engine updates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FilterChainDrawTest.GlCalls.class, FilterChainDrawTest.EngineCalls.class})
public class FilterChainDrawTest {
    /** GL and engine calls in the order they were made. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    // The activity is built in setUp and paused, stopped and destroyed in tearDown.
    private ActivityController<Activity> page;
    // The view holds the FuCameraCore and runs tasks on the GL thread.
    private CameraDisplayView view;

    @BeforeClass
    public static void startServer() throws Exception {
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        LaunchApp.registerCameras();
        LaunchApp.waitForInitThread();
        page = Robolectric.buildActivity(Activity.class).setup();
        view = new CameraDisplayView(page.get());
        page.get().setContentView(view);
        // Runs the main-looper tasks queued by setup and setContentView; calls is cleared
        // afterwards, so calls made during setup never reach the assertions.
        shadowOf(getMainLooper()).idle();
        calls.clear();
    }

    @After
    public void tearDown() throws Exception {
        // FilterStrengthStore is reached through getInstance and outlives the test, so the 3 set
        // in the test is put back to 1.
        FilterStrengthStore.getInstance().setLastUpdate(1);
        // Preview is turned off before the activity is taken down through pause, stop and destroy.
        CameraViewHelper.Companion.setPreviewEnabled(view, false);
        page.pause().stop().destroy();
    }

    @Test
    public void previewFrameIsDrawnThroughTheChosenChainInSlotOrder() throws Exception {
        FuCameraCore core = startPreview();
        // Set before the chain is built; with it, applyStrength(0) further down removes the
        // smoothing pass from the second frame.
        FilterStrengthStore.getInstance().setLastUpdate(3);
        PersonFaceData chain = buildChain();
        // The sticker's own program draws, not the FaceGroupFilter that holds it in slot 3.
        BaseFaceFilter sticker = ((FaceGroupFilter) chain.getFilter(3)).getFilters().get(0);
        Map<Integer, String> names = new HashMap<>();
        core.setFilterChain(chain);
        // Clearing after setFilterChain leaves only what the frame causes, including program
        // creation.
        calls.clear();
        drawFrame(core);

        // init (programs made) and the size (the engine told the surface, for the reshape and
        // the lips scenes) come before the frame, which the engine update brackets; the passes
        // draw in slot order (sticker 3, smoothing 4, reshape 8, colour 10, lips 13, whitening 22),
        // the last to the screen. The lips take their stored strength once their scene is loaded.
        names.put(program(sticker), "sticker");
        // Programs are read only after the first frame, because program() needs a nonzero id and
        // the loop below finds each "program" call after the clear.
        names.put(program(chain.getFilter(4)), "smoothing");
        names.put(program(chain.getFilter(10)), "colour");
        names.put(program(chain.getFilter(22)), "whitening");
        // Reshape and lips have no named program, so they appear as the "engine" entries. Only
        // whitening carries the framebuffer it drew into, and 0 is the screen.
        assertEquals("[size 720x1280, size 720x1280, begin, sticker, smoothing, engine, colour, engine, whitening > 0, end]",
                frame(names).toString());
        for (int id : names.keySet()) {
            int made = calls.indexOf("program " + id);
            assertTrue(made >= 0 && made < calls.indexOf("size 720x1280"));
        }
        // frame() drops percent calls, so the lips strength is looked up in the raw list.
        int lipsStrength = calls.indexOf("percent Internal_Lips 0.6");
        assertTrue(lipsStrength >= 0 && lipsStrength < calls.indexOf("begin"));

        // The slider acts on the selected beauty item: at 0 its pass is skipped on the next frame.
        // The lips strength and a reshape label reach the engine under their keys.
        calls.clear();
        // The three changes are logged together, and applyStrength(0) adds no engine call of its
        // own.
        FilterStrengthStore.getInstance().applyStrength(0);
        PiFilter lips = ((SegmentFilterGroup) chain.getFilter(13)).getPiFilter();
        lips.setStrength(40);
        FilterManager.getInstance().getDeformFilter().setLabelPercentage(90004, 30);
        // Strengths arrive divided by 100: setStrength(40) sends 0.4 and label 90004 at 30 sends
        // 0.3 under Internal_Deform_Eye.
        assertEquals("[percent Internal_Lips 0.4, percent Internal_Deform_Eye 0.3]", calls.toString());
        calls.clear();
        drawFrame(core);
        // Smoothing is gone and no size entries come back, so SurfaceChanged is not repeated on
        // the second frame.
        assertEquals("[begin, sticker, engine, colour, engine, whitening > 0, end]", frame(names).toString());
    }

    // ---- helpers ----

    /** Beauty, sticker, reshape, colour filter, lips and whitening, as the camera page selects them. */
    private PersonFaceData buildChain() throws Exception {
        // The colour_filter folder serves as the directory for both pi-based selections, 2 and 4;
        // the others point at an empty cache dir.
        String pi = EffectFolderTest.effectDir("colour_filter").getPath();
        File plain = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plain_filter");
        assertTrue(plain.isDirectory() || plain.mkdirs());
        SparseArray<CameraParams> selection = new SparseArray<>();
        selection.put(1, params(new ExtendedCameraParams(), 31, 1, 3, plain.getPath()));
        selection.put(2, params(new CameraParams(), 32, 1, 4, pi));
        selection.put(3, params(new CameraParams(), 33, 3, 0, plain.getPath()));
        selection.put(4, params(new CameraParams(), 34, 2, 6, pi));
        selection.put(5, params(new ExtendedCameraParams(), 35, 1, 18, plain.getPath()));
        // This id differs from those that EffectFolderTest installs, so the saved records do not
        // collide.
        long sticker = EffectFolderTest.install(770201, EffectFolderTest.effectDir("sticker_list"));
        return new CombineInfoBuilder(FilterManager.getInstance(), false).build(selection, sticker).faceFilterGroup;
    }

    // Fills the given object in place and returns it, which lets each selection.put fit on one
    // line; type is 3 for every selection.
    private static CameraParams params(CameraParams params, int id, int category, int subType, String dir) {
        params.filterId = id;
        params.category = category;
        params.subType = subType;
        params.type = 3;
        params.dirPath = dir;
        return params;
    }

    /** The calls of the last frame that concern the chain, with programs named. */
    private static List<String> frame(Map<Integer, String> names) {
        List<String> out = new ArrayList<>();
        int fbo = -1;
        // Iterating a synchronizedList needs its lock held, because the GL thread may still be
        // adding.
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith("fbo ")) {
                    // fbo keeps the last bound framebuffer, and stays -1 if none was bound before
                    // a draw.
                    fbo = Integer.parseInt(call.substring(4));
                } else if (call.startsWith("draw ")) {
                    // Draws by programs missing from names are dropped, so only the four named
                    // passes are listed.
                    String name = names.get(Integer.parseInt(call.substring(5)));
                    if (name != null) {
                        // For example "fbo 0" then "draw N", with N mapped to whitening, becomes
                        // "whitening > 0".
                        out.add(name.equals("whitening") ? name + " > " + fbo : name);
                    }
                } else if (!call.startsWith("program ") && !call.startsWith("percent ")) {
                    // size, begin, engine and end lines pass through unchanged.
                    out.add(call);
                }
            }
        }
        return out;
    }

    private static int program(BaseFaceFilter filter) throws Exception {
        // programId is declared on BaseFaceFilter itself, so the lookup uses that class and not
        // the filter's runtime subclass.
        Field field = BaseFaceFilter.class.getDeclaredField("programId");
        field.setAccessible(true);
        int id = field.getInt(filter);
        assertTrue(filter + " has no program", id > 0);
        return id;
    }

    private FuCameraCore startPreview() throws Exception {
        final AtomicReference<CaptureResult> opened = new AtomicReference<>();
        // The latch is counted down on error too, and opened stays null then, so assertNotNull
        // separates failure from success.
        final CountDownLatch done = new CountDownLatch(1);
        CameraViewHelper.Companion.openCamera(view, new DefaultCameraConfig(false, 720, 1280, 30, true),
                new CameraController.CaptureListener() {
                    @Override
                    public void onCaptured(CaptureResult r) {
                        opened.set(r);
                        done.countDown();
                    }

                    @Override
                    public void onError() {
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull(opened.get());
        final FuCameraCore core = view.getFuCameraCore();
        // Surface callbacks run on the GL thread at 720x1280 before the camera is started.
        onGlThread(() -> {
            core.onSurfaceCreated(null, null);
            core.onSurfaceChanged(null, 720, 1280);
        });
        assertTrue(CameraViewHelper.Companion.startCamera(view));
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, idling the main looper so camera callbacks run, and fails after 10 s
        // if the provider never reaches state 1.
        while (((BaseImageProvider) core.getImageProvider()).getState() != 1) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        return core;
    }

    /** One preview frame from the camera, drawn by the GL thread. */
    private void drawFrame(final FuCameraCore core) throws Exception {
        // 640*480*3/2 is 460800 bytes, one NV21 image, and 128 in every byte gives a flat grey.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        // Robolectric's camera shadow hands the buffer to the registered preview callback before
        // the GL thread draws.
        shadowOf(CameraV1.getInstance().getCamera()).invokePreviewCallback(nv21);
        onGlThread(() -> core.onDrawFrame(null));
    }

    private void onGlThread(final Runnable task) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // If task throws, countDown is never reached and the await below fails after 10 s.
        view.runOnGLThread(() -> {
            task.run();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** GL as the device has it (Robolectric's ids), with the calls the chain makes written down. */
    @Implements(GLES20.class)
    public static class GlCalls extends ShadowGLES20 {
        /**
         * Holds the last program passed to glUseProgram, so each draw is logged under that
         * program.
         */
        private static int current;

        @Implementation
        protected static int glCreateProgram() {
            // Ids still come from Robolectric's GL shadow, and each one is logged as it is made.
            int id = ShadowGLES20.glCreateProgram();
            calls.add("program " + id);
            return id;
        }

        @Implementation
        protected static void glUseProgram(int program) {
            // The use is only recorded, not logged.
            current = program;
        }

        @Implementation
        protected static void glBindFramebuffer(int target, int framebuffer) {
            // Every bind is logged, so frame() knows the target of the next draw.
            calls.add("fbo " + framebuffer);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            calls.add("draw " + current);
        }
    }

    /** The native pi engine's entry points the chain calls. */
    @Implements(FuPi.class)
    public static class EngineCalls {
        @Implementation
        protected static void SurfaceChanged(int width, int height) {
            // The native FuPi entry points are replaced by recorders, so nothing native runs.
            calls.add("size " + width + "x" + height);
        }

        @Implementation
        protected static void SetPercentage(String key, float value) {
            calls.add("percent " + key + " " + value);
        }

        @Implementation
        protected static void DrawFrame(int texture, int width, int height, String scene, int renderTarget) {
            // Every engine draw logs the same word, whatever the scene.
            calls.add("engine");
        }

        @Implementation
        protected static void BeginUpdate() {
            calls.add("begin");
        }

        @Implementation
        protected static void EndUpdate() {
            calls.add("end");
        }
    }
}
