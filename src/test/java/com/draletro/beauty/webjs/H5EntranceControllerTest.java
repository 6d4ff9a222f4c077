/*
 * Robolectric tests of H5EntranceController, filled the way the app fills it. setUp starts the
 * launch thread, the loopback server answers its global-config request, and setUp then polls until
 * the config has been applied. The tests read the shared controller instance, advance it with
 * onShowNext, set AppContext's entered-camera flag, or replace its list with resetData followed by
 * postDataReady. One test builds MainActivity and checks the entrance image, its click and the
 * logged event.
 */
package com.draletro.beauty.webjs;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.data.LaunchInitManager;
import com.draletro.beauty.mainpage.MainActivity;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.meiyanmeizhuangzipaixangji.com.R;
import com.ss.android.common.applog.AppLog;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The H5 entrances: the global config the launch work requests (served by the loopback server)
 * fills H5EntranceController, whose readers get the new-user survey first, then the config's
 * jump list.
 */
@RunWith(RobolectricTestRunner.class)
public class H5EntranceControllerTest {
    /**
     * The loopback base URL. The config's entry URLs are built on it, so each expected address is
     * base plus a path.
     */
    private String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; it serves both the config and its images.
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The launch thread is started only after the app's init thread has finished.
        LaunchApp.waitForInitThread();
        base = LoopbackServer.getBaseUrl();
        // The camera page starts the launch work, which requests the global config; it is applied
        // once its last setting is written.
        LaunchInitManager.getInstance().startLaunchThread();
        // Polled through WebJSActivityTest.waitUntil, which fails after ten seconds.
        WebJSActivityTest.waitUntil(() -> AppContext.getInstance().getSettings().getInt("sys_is_high_model", 0) == 1);
        // Runs what applying the config posted to the main thread, so the controller holds its
        // entries before any test reads them.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startConfigShowsTheSurveyThenTheJumpList() {
        // The single shared instance that the launch work filled.
        H5EntranceController entrance = H5EntranceController.getInstance();
        assertTrue(entrance.hasEntries());
        assertEquals(base + "config/h5/survey.html", entrance.getCurrentJumpUrl());
        assertEquals(base + "config/h5/survey.png", entrance.getCurrentImageUrl());
        assertTrue(entrance.isSurveyShown());
        // The survey stays first on the new user's first day until the camera was entered.
        entrance.onShowNext();
        assertTrue(entrance.isSurveyShown());

        // Only once this flag is set does onShowNext move past the survey, to the first jump-list
        // entry.
        AppContext.getInstance().setEnteredCamera(true);
        entrance.onShowNext();
        assertEquals(base + "config/h5/activity.html", entrance.getCurrentJumpUrl());
        assertEquals(base + "config/h5/entrance.png", entrance.getCurrentImageUrl());
        // The project name comes from the config entry along with its two URLs.
        assertEquals("activity", entrance.getCurrentProject());
        assertFalse(entrance.isSurveyShown());
    }

    @Test
    public void cameraPageShowsTheEntranceAndItsTapOpensTheJumpPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MainActivity is the camera page, so it needs both permissions before it is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        LaunchApp.registerCameras();
        LaunchApp.useAppStorage();
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> page = Robolectric.buildActivity(MainActivity.class).setup();
        // The camera was entered: the survey gives way to the jump list's entrance.
        ImageView button = page.get().findViewById(R.id.iv_h5_entrance);
        // The image is fetched from the loopback server, so the test polls until the drawable has
        // been set.
        WebJSActivityTest.waitUntil(() -> button.getDrawable() != null);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The server's request log shows the image was fetched from the entry's image URL.
        assertTrue(LoopbackServer.getInstance().requests().contains("GET /config/h5/entrance.png"));

        button.performClick();
        // The click starts WebJSActivity with the jump URL in the same extra that ScoreGuide's
        // intent uses in WebJSActivityTest.
        Intent web = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(WebJSActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(base + "config/h5/activity.html", web.getStringExtra("web_js_activity_arg_page_url"));
        List<String> events = AppLog.getEvents();
        // The click's log event is the last one recorded, with fields after the name.
        assertTrue(events.get(events.size() - 1).startsWith("click_h5_option "));
        page.pause().stop().destroy();
    }

    @Test
    public void aNewJumpListReplacesTheOldOne() throws Exception {
        H5EntranceController entrance = H5EntranceController.getInstance();
        AppContext.getInstance().setEnteredCamera(true);
        entrance.onShowNext();
        assertEquals(base + "config/h5/activity.html", entrance.getCurrentJumpUrl());

        // What GlobalConfigScene does with a changed list.
        entrance.resetData(new JSONArray("[{\"image_url\":\"i2\",\"jump_url\":\"j2\",\"project\":\"p2\",\"weight\":1}]"));
        entrance.postDataReady(false, true);
        // Runs what postDataReady posted, after which the new list is current.
        shadowOf(getMainLooper()).idle();
        assertEquals("j2", entrance.getCurrentJumpUrl());
        entrance.onShowNext();
        // With a single entry, onShowNext comes back to that same entry.
        assertEquals("j2", entrance.getCurrentJumpUrl());
    }
}
