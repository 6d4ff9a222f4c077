/*
 * Tests the global config request end to end against a LoopbackServer that is started once for the
 * class. setUp waits for the app's init thread and records the server's base URL. It also saves
 * the static config URL and version code, which the tests overwrite, and registers upgradeListener
 * so every "UpdateResultEvent" lands in upgrades. tearDown undoes all three. Each test starts a
 * request, through the launch thread or a GlobalConfigScene directly, then polls with waitUntil.
 * That loop idles the Robolectric main looper between checks, so results posted to the main thread
 * are delivered.
 */
package com.draletro.beauty.config;

import android.os.Environment;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.data.LaunchInitManager;
import com.draletro.beauty.upgrade.UpgradeChecker;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.constants.UrlConstants;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.events.UpdateResultEvent;
import com.lemon.faceu.common.storage2.KeyConfigStorageBase;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.stubs.server.LoopbackServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The global config request to the config server stand-in and what its answer sets going.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalConfigTest {
    /**
     * Every expected URL is this base with a path appended, e.g. base + "config/h5/share.html".
     */
    private String base;
    /**
     * The original static value, put back in tearDown because aFailureIsReportedOnce points the
     * URL at other paths.
     */
    private String configUrl;
    /**
     * The original static value, put back in tearDown because
     * aNewerBuildReachesTheUpgradePromptOrTheCallback sets it to 0.
     */
    private int versionCode;
    /**
     * Filled by upgradeListener in the order events arrive; tests check it is empty or count its
     * entries.
     */
    private final List<Event> upgrades = new ArrayList<>();
    private final EventListener upgradeListener = new EventListener() {
        @Override
        public boolean onEvent(Event event) {
            upgrades.add(event);
            return false;
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class, before any setUp, so getBaseUrl in setUp has a running server to
        // describe.
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // The Robolectric shadow reports external storage as mounted for the app code run in the
        // tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Blocks until the launch init thread is done, so getSettings and the event bus are set up
        // before any test touches them.
        LaunchApp.waitForInitThread();
        base = LoopbackServer.getBaseUrl();
        configUrl = UrlConstants.GLOBAL_CONFIG_URL;
        versionCode = AppConfig.VERSION_CODE;
        // Registered per test and removed in tearDown, so one test's listener never adds to
        // another test's list.
        EventBus.getInstance().register("UpdateResultEvent", upgradeListener);
    }

    @After
    public void tearDown() {
        EventBus.getInstance().unregister("UpdateResultEvent", upgradeListener);
        // Restores the statics, because a failure test would otherwise leave later tests
        // requesting a dead path.
        UrlConstants.GLOBAL_CONFIG_URL = configUrl;
        AppConfig.VERSION_CODE = versionCode;
    }

    @Test
    public void launchRequestsTheConfigAndItsValuesLandInTheirStores() throws Exception {
        final KeyConfigStorageBase settings = AppContext.getInstance().getSettings();
        // The camera page starts the launch work when it opens.
        LaunchInitManager.getInstance().startLaunchThread();
        // This flag is the signal the config answer has been stored; the other stored values are
        // asserted only after it flips to 1.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return settings.getInt("sys_is_high_model", 0) == 1;
            }
        });
        // The server keeps a log of request lines, which proves the launch path made a POST to
        // this path.
        assertTrue(LoopbackServer.getInstance().requests().contains("POST /config/global"));
        assertEquals(base + "config/h5/feedback.html", settings.getString(21011));
        assertEquals(base + "config/h5/share.html", settings.getString(10014));
        JSONArray entrances = new JSONArray(settings.getString("sys_h5_entrance_json_array_string", ""));
        assertEquals(base + "config/h5/activity.html", entrances.getJSONObject(0).getString("jump_url"));
        // A first-day user is offered the survey.
        assertEquals(base + "config/h5/survey.html", settings.getString("sys_h5_survey_url_string", ""));
        assertEquals(base + "config/h5/survey.png", settings.getString("sys_h5_survey_icon_string", ""));
        // The server's build is this one: no upgrade prompt.
        assertTrue(upgrades.isEmpty());
    }

    @Test
    public void aNewerBuildReachesTheUpgradePromptOrTheCallback() throws Exception {
        // With the local version at 0, whatever version the server reports is newer, so an
        // UpdateResultEvent is expected.
        AppConfig.VERSION_CODE = 0;
        new GlobalConfigScene().requestConfig(768);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !upgrades.isEmpty();
            }
        });
        // resultPath carries the upgrade info as JSON text, which is parsed here to read the
        // version and the download URL.
        JSONObject info = new JSONObject(((UpdateResultEvent) upgrades.get(0)).resultPath);
        assertEquals("1.0", info.getString("version"));
        assertEquals(base + "config/upgrade/app.apk", info.getString("url"));

        // With a callback (the upgrade controller's check) the data goes to it instead.
        final List<JSONObject> answers = new ArrayList<>();
        // A scene with a callback hands the result to onResult; the check below that upgrades
        // still holds one event shows no second event was posted.
        GlobalConfigScene scene = new GlobalConfigScene();
        scene.setCallback(new UpgradeChecker.Callback() {
            @Override
            public void onResult(boolean ret, JSONObject data) {
                assertTrue(ret);
                answers.add(data);
            }
        });
        // The flag value differs from the first request's; the answer is read from the content
        // field of the callback data.
        scene.requestConfig(256);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !answers.isEmpty();
            }
        });
        assertEquals("当前已是最新版本", answers.get(0).getString("content"));
        assertEquals(1, upgrades.size());
    }

    @Test
    public void aFailureIsReportedOnce() throws Exception {
        // No answer at that address; an answer without a config map.
        for (String path : new String[]{"config/none", "effect/update"}) {
            // Each pass points the scene at a path whose answer cannot be used: no answer at all,
            // or an answer without the config map.
            UrlConstants.GLOBAL_CONFIG_URL = base + path;
            final List<JSONObject> failures = new ArrayList<>();
            GlobalConfigScene scene = new GlobalConfigScene();
            scene.setCallback(new UpgradeChecker.Callback() {
                @Override
                public void onResult(boolean ret, JSONObject data) {
                    // A true ret here fails the test, because a failure must be reported as false
                    // with null data.
                    assertEquals(false, ret);
                    failures.add(data);
                }
            });
            scene.requestConfig(2 | 768);
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !failures.isEmpty();
                }
            });
            // Runs the looper for about 200 ms after the first report, so a second report, if one
            // came, would land before the count.
            drain();
            // The path is the failure message, which tells which of the two cases reported more
            // than once.
            assertEquals(path, 1, failures.size());
            assertNull(failures.get(0));
        }
    }

    /**
     * Ten rounds of a 20 ms sleep followed by an idle of the main looper, so work that is posted
     * late still gets run.
     */
    private static void drain() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Checks the condition first, so a condition that is already true returns at once. Otherwise
     * it idles the looper and sleeps 20 ms per round, and fails with "timed out" once 10 s have
     * passed.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
