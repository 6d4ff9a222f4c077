/*
 * Exercises the rating prompt with Robolectric and a loopback HTTP server. Foregrounding a page
 * updates the stored active days. ScoreGuide decides from counters in the key-value settings
 * whether to show a ScoreGuideConfirmDialog, and the dialog's buttons start the market or feedback
 * page and update those counters. All tests share one settings store and a static day cache in
 * ScoreGuideManager. For that reason setUp zeroes the cache and resets the dialog shadow, and each
 * test writes the exact keys it relies on. Days are start-of-day milliseconds, stepped by DAY.
 */
package com.draletro.beauty.scoreguide;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.command.SimpleTextActivity;
import com.draletro.beauty.data.LaunchInitManager;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.storage2.KeyConfigStorageBase;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.meiyanmeizhuangzipaixangji.com.R;
import com.ss.android.common.applog.AppLog;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rating prompt: active days recorded as the app comes to the foreground, the dialog the camera
 * page shows after enough saves over enough days, and its two buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreGuideTest {
    /**
     * Milliseconds in 24 hours; every stored day is today minus a whole multiple of it.
     */
    private static final long DAY = 86400000L;
    private Application app;
    private KeyConfigStorageBase settings;
    private long today;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; the cancel test reads its base URL for the feedback page.
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LaunchApp.registerCameras();
        LaunchApp.waitForInitThread();
        settings = AppContext.getInstance().getSettings();
        // Start-of-day time, so stored days compare exactly with the day the app records.
        today = StringUtils.getDayStartMillis(new Date());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The manager caches the last recorded day for the process; each test is a new install.
        resetCache();
        ShadowDialog.reset();
    }

    @Test
    public void foregroundRecordsTheLastThreeActiveDays() {
        // Three stored days: 9, 5 and 1 days ago.
        settings.setString("sys_daily_active_time", (today - 9 * DAY) + "," + (today - 5 * DAY) + "," + (today - DAY));
        foreground();
        // The oldest entry (9 days ago) is dropped and today is appended, keeping three ascending
        // entries.
        assertEquals((today - 5 * DAY) + "," + (today - DAY) + "," + today, settings.getString("sys_daily_active_time"));
        // Once rated, nothing more is recorded.
        settings.setString("sys_daily_active_time", "");
        // With the scored flag set and the cache zeroed again, a new foreground must leave the
        // empty list untouched.
        settings.setInt("sys_already_scored", 1);
        resetCache();
        foreground();
        // The "" default makes the check pass whether the key holds "" or nothing at all.
        assertEquals("", settings.getString("sys_daily_active_time", ""));
    }

    @Test
    public void confirmOpensTheMarketAndNeverAsksAgain() {
        ActivityController<SimpleTextActivity> camera = openPageWithPrompt();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ScoreGuideConfirmDialog && dialog.isShowing());
        // Showing the dialog stamps today's start as the last show time.
        assertEquals(today, settings.getLong("sys_score_guide_last_show_time", 0));
        dialog.findViewById(R.id.btn_confirm).performClick();

        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market URI names the app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        // Started from the application context, so NEW_TASK has to be set.
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(1, settings.getInt("sys_already_scored", 0));
        List<String> events = AppLog.getEvents();
        assertTrue(events.contains("show_store_ratings_popup {}"));
        // The click event must be the very last logged event.
        assertEquals("click_store_ratings_popup {\"click_type\":\"score\"}", events.get(events.size() - 1));

        // A month later, with everything else still met, the prompt stays away.
        settings.setLong("sys_score_guide_last_show_time", 0L);
        // After the reset, getLatestDialog returns null unless a new dialog appears.
        ShadowDialog.reset();
        // The last show time was cleared, so the monthly gate no longer applies; only the scored
        // flag keeps the prompt away.
        new ScoreGuide(camera.get()).showScoreGuideIfNeeded();
        assertNull(ShadowDialog.getLatestDialog());
        camera.pause().stop().destroy();
    }

    @Test
    public void cancelOpensTheFeedbackPageAndTwoCancelsEndThePrompt() throws Exception {
        // The camera page's launch work fetches the feedback page's url with the global config.
        LaunchInitManager.getInstance().startLaunchThread();
        // Polls for up to 10 s until key 21011 is filled by the launch thread. The main looper is
        // idled between checks so that posted work runs.
        long end = System.currentTimeMillis() + 10000;
        while (settings.getString(21011, "").isEmpty()) {
            assertTrue("no global config", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        ActivityController<SimpleTextActivity> camera = openPageWithPrompt();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals("com.draletro.beauty.open.web.webjs.WebJSActivity", feedback.getAction());
        // The expected URL is the loopback base plus the feedback page path from the fetched
        // config.
        assertEquals(LoopbackServer.getBaseUrl() + "config/h5/feedback.html", feedback.getStringExtra("web_js_activity_arg_page_url"));
        assertEquals(1, settings.getInt("sys_score_guide_cancel_times", 0));

        // Back on the second showing counts as the second cancel.
        settings.setLong("sys_score_guide_last_show_time", 0L);
        new ScoreGuide(camera.get()).showScoreGuideIfNeeded();
        // Cancels the dialog instead of pressing the button. The idle lets the cancel listener run
        // before the counter is read.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, settings.getInt("sys_score_guide_cancel_times", 0));
        settings.setLong("sys_score_guide_last_show_time", 0L);
        ShadowDialog.reset();
        // After two cancels the prompt stays hidden, even with the last show time cleared.
        new ScoreGuide(camera.get()).showScoreGuideIfNeeded();
        assertNull(ShadowDialog.getLatestDialog());
        camera.pause().stop().destroy();
    }

    @Test
    public void theDialogWaitsForSevenSavesThreeDaysInAWeekAndAMonth() {
        ActivityController<SimpleTextActivity> page = Robolectric.buildActivity(SimpleTextActivity.class).setup();
        Activity activity = page.get();
        settings.setString("sys_daily_active_time", (today - 2 * DAY) + "," + (today - DAY) + "," + today);
        ScoreGuide guide = new ScoreGuide(activity);
        // Six saves, one short of the seven the rule needs.
        for (int i = 0; i < 6; i++) {
            guide.increasePictureSaveTimes();
        }
        guide.showScoreGuideIfNeeded();
        assertNull("six saves", ShadowDialog.getLatestDialog());
        guide.increasePictureSaveTimes();
        guide.increasePictureSaveTimes();
        // Eight calls in all leave the stored count at 7.
        assertEquals(7, settings.getInt("sys_picture_save_times", 0));

        // The first and third active day a week apart.
        settings.setString("sys_daily_active_time", (today - 7 * DAY) + "," + (today - DAY) + "," + today);
        // Oldest to newest spans 7 days here; the passing case below spans 6.
        guide.showScoreGuideIfNeeded();
        assertNull("days a week apart", ShadowDialog.getLatestDialog());
        // Two active days only.
        settings.setString("sys_daily_active_time", (today - DAY) + "," + today);
        // Only two stored days, so the three-day rule fails.
        guide.showScoreGuideIfNeeded();
        assertNull("two days", ShadowDialog.getLatestDialog());
        // Shown 29 days ago.
        settings.setString("sys_daily_active_time", (today - 6 * DAY) + "," + (today - DAY) + "," + today);
        // 29 days since the last showing still blocks the prompt; 30 days, set next, lets it
        // through.
        settings.setLong("sys_score_guide_last_show_time", today - 29 * DAY);
        guide.showScoreGuideIfNeeded();
        assertNull("shown 29 days ago", ShadowDialog.getLatestDialog());
        settings.setLong("sys_score_guide_last_show_time", today - 30 * DAY);
        guide.showScoreGuideIfNeeded();
        // Seven saves, three days within six and 30 days since the last showing: every gate
        // passes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so the dialog does not outlive the activity destroyed next.
        ShadowDialog.getLatestDialog().dismiss();
        page.pause().stop().destroy();
    }

    /**
     * Seven saves on three days of this week: a page opens with the prompt, as the camera page
     * (MainActivity#initView) asks for it. The camera page itself can't be opened here yet.
     */
    private ActivityController<SimpleTextActivity> openPageWithPrompt() {
        settings.setInt("sys_picture_save_times", 7);
        // Three consecutive days ending today meet the day rule.
        settings.setString("sys_daily_active_time", (today - 2 * DAY) + "," + (today - DAY) + "," + today);
        ActivityController<SimpleTextActivity> camera = Robolectric.buildActivity(SimpleTextActivity.class).setup();
        new ScoreGuide(camera.get()).showScoreGuideIfNeeded();
        // Runs the work posted to the main thread, so the dialog and its starts happen before
        // draining.
        shadowOf(getMainLooper()).idle();
        // Empties every start recorded so far, so a test's next getNextStartedActivity returns
        // only what a button starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // Only what the prompt starts is looked at.
        }
        return camera;
    }

    private void foreground() {
        // A full create-to-destroy cycle, with the looper idled after each half, so the foreground
        // hook records the day.
        ActivityController<SimpleTextActivity> page = Robolectric.buildActivity(SimpleTextActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        page.pause().stop().destroy();
        shadowOf(getMainLooper()).idle();
    }

    private static void resetCache() {
        try {
            // The field is private and static, so it is reached by reflection and set with a null
            // target. Zeroing it makes the next foreground record the day again. A renamed field
            // fails the test through AssertionError.
            Field cached = ScoreGuideManager.class.getDeclaredField("lastRecordedDay");
            cached.setAccessible(true);
            cached.setLong(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
