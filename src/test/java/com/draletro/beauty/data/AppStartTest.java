/*
 * Runs the app start as Robolectric performs it, then checks what it sets going: the core context,
 * the guest account and its stored uid, log files and directories. It also checks the foreground
 * and background events and the storage permission checker flow. Further tests cover log cleanup
 * on background, the start-main event and the upload of stored failed logs once connectivity is
 * broadcast. setUp marks storage as mounted and waits for the init thread, so each test begins
 * with a finished start. Asynchronous effects are awaited with waitUntil, which polls for up to 10
 * s and idles the main looper between checks.
 */
package com.draletro.beauty.data;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.activity.NecessaryPermissionCheckerActivity;
import com.draletro.beauty.basisplatform.log.LogUploader;
import com.draletro.beauty.command.SimpleTextActivity;
import com.draletro.beauty.mainpage.MainActivity;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.events.GoBackgroundEvent;
import com.lemon.faceu.common.events.StartMainActivityEvent;
import com.lemon.faceu.common.storage2.FailedSceneStorage;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.sdk.utils.DateUtils;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.meiyanmeizhuangzipaixangji.com.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.MessagePack;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start and the jobs it sets going, through FuApplication as Robolectric starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The Robolectric application instance, used for file paths, broadcasts, permission grants and
     * the started-activity queue.
     */
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server for the whole class; the failed-log upload test reads what it received.
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Waits for the start's background work, so the directories, log files and account exist
        // when the asserts run.
        LaunchApp.waitForInitThread();
    }

    @Test
    public void startBuildsCoreLoggingAndDirectories() {
        AppContext core = AppContext.getInstance();
        assertTrue(core.isReady());
        // With no signed-in user, the start creates a guest account whose uid begins with
        // "guest_".
        assertTrue(core.getAccount().getUid().startsWith("guest_"));
        assertEquals("DEBUG", AppConfig.CHANNEL);
        File logDir = new File(app.getFilesDir(), "logs");
        assertEquals(logDir.getPath(), AppConfig.logDir);
        // Log files are named "Fu", then the formatted date, then ".flog" or ".logcat"; both of
        // today's files must exist after start.
        assertTrue(new File(logDir, "Fu" + DateUtils.formatLogDate(new Date()) + ".flog").isFile());
        assertTrue(new File(logDir, "Fu" + DateUtils.formatLogDate(new Date()) + ".logcat").isFile());
        for (String dir : new String[]{AppConfig.rootDir, AppConfig.effectDir, AppConfig.tmpImageDir}) {
            assertTrue(dir, new File(dir).isDirectory());
        }
        // The guest account outlives the process: a second start finds the same uid.
        core.getSettings().flush();
        assertEquals(core.getAccount().getUid(), core.getSettings().getString("sys_guest_uid", ""));
    }

    @Test
    public void foregroundAndBackgroundArePostedAsActivitiesStartAndStop() {
        // Collects event ids in arrival order, so the later string compare checks both which
        // events came and their order.
        final List<String> events = record("GoForegroundEvent", "GoBackgroundEvent");
        ActivityController<SimpleTextActivity> controller = Robolectric.buildActivity(SimpleTextActivity.class).setup();
        // Idles the main looper so the foreground event, if it is posted, is delivered before the
        // list is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("[GoForegroundEvent]", events.toString());
        assertTrue(AppContext.getInstance().isForeground());

        // After pause and stop, the only started activity is no longer visible, which must post
        // exactly one GoBackgroundEvent.
        controller.pause().stop();
        shadowOf(getMainLooper()).idle();
        assertEquals("[GoForegroundEvent, GoBackgroundEvent]", events.toString());
        assertFalse(AppContext.getInstance().isForeground());
    }

    @Test
    public void missingStoragePermissionOpensTheCheckerUntilGranted() {
        ActivityController<SimpleTextActivity> page = Robolectric.buildActivity(SimpleTextActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // Pops the first queued start from the shadow activity; storage permission is not granted
        // in this test, so the page must have started the checker.
        Intent next = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(NecessaryPermissionCheckerActivity.class.getName(), next.getComponent().getClassName());
        // Once: the page's own check, not the foreground check as well.
        assertEquals(null, shadowOf(page.get()).getNextStartedActivity());

        // Denied for good: the checker stays and offers the settings page.
        ActivityController<NecessaryPermissionCheckerActivity> checker =
                Robolectric.buildActivity(NecessaryPermissionCheckerActivity.class, next).setup();
        // The checker's permission request is recorded by the shadow, and its first entry must be
        // write external storage.
        String[] requested = shadowOf(checker.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested[0]);
        // Simulates the user's denial by feeding back the shadow's recorded request code with a
        // denied result.
        checker.get().onRequestPermissionsResult(shadowOf(checker.get()).getLastRequestedPermission().requestCode,
                requested, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(checker.get().isFinishing());
        // The confirm button of the latest dialog leads to the system details page for this
        // package.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Intent settings = shadowOf(checker.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Granted in the settings: back on the checker, it closes.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        checker.pause().resume();
        assertTrue(checker.get().isFinishing());
        checker.pause().stop().destroy();
        page.pause().stop().destroy();
    }

    @Test
    public void goingToTheBackgroundDeletesOldLogsAndTheTempDir() throws Exception {
        // One log dated 10 days back and one dated 1 day back (86400000 ms is one day), so the
        // delete cutoff must lie between them.
        File oldLog = new File(AppConfig.logDir, "Fu" + DateUtils.formatLogDate(new Date(System.currentTimeMillis() - 10 * 86400000L)) + ".flog");
        File freshLog = new File(AppConfig.logDir, "Fu" + DateUtils.formatLogDate(new Date(System.currentTimeMillis() - 86400000L)) + ".flog");
        assertTrue(oldLog.createNewFile() && freshLog.createNewFile());
        final File temp = new File(AppConfig.tempDir, "work.tmp");
        // mkdirs returns false for a directory that already exists, so this line needs tempDir to
        // be absent before the test.
        assertTrue(temp.getParentFile().mkdirs() && temp.createNewFile());

        // Posts the event directly rather than stopping an activity, so only the background
        // handler's cleanup is tested.
        EventBus.getInstance().post(new GoBackgroundEvent());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The temp dir's removal is the signal that cleanup has run; the log checks follow
                // only after it.
                return !new File(AppConfig.tempDir).exists();
            }
        });
        assertFalse(oldLog.exists());
        assertTrue(freshLog.exists());
        // The background handling must have stored a positive long under this key in the account
        // settings.
        assertTrue(AppContext.getInstance().getAccount().getSettings().getLong(20020, 0) > 0);
    }

    @Test
    public void startMainEventOpensTheLauncherAsNewTask() {
        StartMainActivityEvent event = new StartMainActivityEvent();
        event.context = app;
        event.targetTab = "camera";
        EventBus.getInstance().post(event);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("camera", intent.getStringExtra("launch_case"));
        assertTrue(intent.getBooleanExtra("is_from_start_event", false));
        // Exact equality also rules out any flag beyond NEW_TASK and CLEAR_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
    }

    @Test
    public void connectingUploadsStoredFailedLogs() throws Exception {
        // The file's contents are plain text; the test checks only that an upload named "log_"
        // arrives, not its format.
        File zip = new File(app.getCacheDir(), "logs.zip");
        try (FileWriter writer = new FileWriter(zip)) {
            writer.write("compressed logs");
        }
        LogUploader.UploadInfo info = new LogUploader.UploadInfo();
        info.createTime = System.currentTimeMillis();
        info.file = AppConfig.logDir;
        info.compress = zip.getPath();
        info.date = DateUtils.getCurrentDate();
        info.logType = "1";
        info.network = "wifi";
        final FailedSceneStorage storage = AppContext.getInstance().getAccount().getFailedSceneStorage();
        // The UploadInfo is stored MessagePack-encoded as a failed-scene row; the returned id is
        // used to watch for the row's removal.
        final long id = storage.insertFailedScene(1, new MessagePack().write(info), 0);

        // The system tells of a connection.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row's removal is taken as the sign that the upload went through.
                return storage.getFailedSceneById(id) == null;
            }
        });
        assertEquals(1, AppContext.getInstance().getNetworkState());
        String[] uploads = LoopbackServer.getInstance().getUploadDir().list();
        assertNotNull(uploads);
        // Only the first listed file's name is checked for the "log_" prefix.
        assertTrue(uploads[0].startsWith("log_"));
    }

    /**
     * Registers one listener per id, each appending event.id to a shared list that is returned at
     * once. Because listeners return false, the list fills as matching events are posted.
     */
    private static List<String> record(String... ids) {
        final List<String> events = new ArrayList<>();
        for (String id : ids) {
            EventBus.getInstance().register(id, new EventListener() {
                @Override
                public boolean onEvent(Event event) {
                    events.add(event.id);
                    return false;
                }
            });
        }
        return events;
    }

    /**
     * The same 10 s poll as the other test classes: check, fail on timeout, idle the main looper,
     * sleep 20 ms. It is package-private so other tests in this package can use it.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
