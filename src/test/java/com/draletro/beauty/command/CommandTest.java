/*
 * Runs CommandActivity's debug commands through its UI and checks what each one changes. The
 * execute helper types into the command field and clicks Execute. It then idles the main looper
 * and returns the next activity started, which several commands use to show their text. Commands
 * that work in the background are polled with waitUntil, which keeps idling the looper until a
 * toast or a file appears. Process-wide state changed by the commands, such as the log level and
 * AppConfig.logDir, is saved and put back.
 */
package com.draletro.beauty.command;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.draletro.beauty.LaunchApp;
import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.storage2.KeyConfigStorageBase;
import com.lemon.faceu.openglfilter.config.FilterConfig;
import com.lemon.faceu.sdk.utils.DateUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.stubs.server.LoopbackServer;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The debug commands, typed into CommandActivity and run with its Execute button.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    private Application app;
    private ActivityController<CommandActivity> page;
    /**
     * The log level found before each test. The debug-mode commands change this static, so
     * tearDown restores it.
     */
    private int logLevel;

    @BeforeClass
    public static void startServer() throws Exception {
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted for the commands that check it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LaunchApp.waitForInitThread();
        logLevel = Logger.getLogLevel();
        // setup() resumes the page so that its buttons can be clicked.
        page = Robolectric.buildActivity(CommandActivity.class, new Intent(app, CommandActivity.class)).setup();
    }

    @After
    public void tearDown() {
        // Destroying the page each time keeps one test's activity from outliving it.
        page.pause().stop().destroy();
        Logger.setLogLevel(logLevel);
    }

    @Test
    public void versionOpensTheBuildInfoPage() {
        // Typed without the leading "//", which the page adds.
        Intent shown = execute("version");
        assertEquals(SimpleTextActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<SimpleTextActivity> text = Robolectric.buildActivity(SimpleTextActivity.class, shown).setup();
        String info = ((TextView) text.get().findViewById(R.id.tv_simple_text)).getText().toString();
        assertTrue(info, info.contains("[pkg   ] " + app.getPackageName()));
        // %08x pads to eight lower-case hex digits: version code 42 would show as 0x0000002a.
        assertTrue(info, info.contains("[ver   ] 0x" + String.format("%08x", AppConfig.VERSION_CODE)));
        assertTrue(info, info.contains("[ch    ] DEBUG"));
        assertTrue(info, info.contains("[Model ] " + Build.MODEL));
        text.pause().stop().destroy();
    }

    @Test
    public void setDeviceInfoSavesItAndAnEmptyValueClearsIt() {
        // The value is trimmed: "  abc " is saved as "abc" under settings key 1.
        execute("//setdeviceinfo  abc ");
        assertEquals("abc", AppContext.getInstance().getSettings().getString(1));
        assertEquals(app.getString(R.string.str_device_saved), ShadowToast.getTextOfLatestToast());

        // With no value, key 1 is removed, so getString returns null.
        execute("//setdeviceinfo");
        assertNull(AppContext.getInstance().getSettings().getString(1));
    }

    @Test
    public void debugModeSwitchesTheLogLevel() {
        execute("//goindebugmode");
        // Debug mode sets level 0 and turns on the filter logs; leaving it sets level 2 and turns
        // them off.
        assertEquals(0, Logger.getLogLevel());
        assertTrue(FilterConfig.logEnabled && FilterConfig.verboseEnabled);
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check.
        assertEquals(1, AppContext.getInstance().getSettings().getInt(22, 0));

        execute("//gooutdebugmode");
        assertEquals(2, Logger.getLogLevel());
        assertFalse(FilterConfig.logEnabled || FilterConfig.verboseEnabled);
        assertEquals(0, AppContext.getInstance().getSettings().getInt(22, 1));
    }

    @Test
    public void switchesSetWhatTheirReadersRead() {
        KeyConfigStorageBase account = AppContext.getInstance().getAccount().getSettings();
        execute("//showdirection");
        // Account settings keys 20095 and 20100 are checked the same way, with defaults opposite
        // to the value expected.
        assertEquals(1, account.getInt(20095, 0));
        assertEquals(app.getString(R.string.str_device_saved), ShadowToast.getTextOfLatestToast());
        execute("//hidedirection");
        assertEquals(0, account.getInt(20095, 1));

        execute("//enableforcehighphone");
        assertEquals(1, account.getInt(20100, 0));
        execute("//disableforcehighphone");
        assertEquals(0, account.getInt(20100, 1));

        // The recorder and the video composer read the encoder flag.
        execute("//useffmpeg");
        // CompatConfig.encoderConfig is static, so the flag persists past the test.
        assertTrue(CompatConfig.encoderConfig.useFfmpeg);
        execute("//usemediacodec");
        assertFalse(CompatConfig.encoderConfig.useFfmpeg);
    }

    @Test
    public void fingerprintAndIdsGoToTheClipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        execute("//getfingerprint");
        // The fingerprint is copied as "name: value" lines, each ending in \n.
        String fingerprint = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(fingerprint, fingerprint.contains("model: " + Build.MODEL + "\n"));
        assertTrue(fingerprint, fingerprint.contains("version_release: " + Build.VERSION.RELEASE + "\n"));

        Intent shown = execute("//gettdid");
        AppContext core = AppContext.getInstance();
        // The ids go to the clipboard and, as the "text" extra, to the page that shows them; the
        // line order is tdid, uid, iid, ssid.
        String ids = "tdid:" + core.getDeviceId() + "\nuid:" + core.getAccount().getUid() + "\niid:" + core.getInstallId()
                + "\nssid:" + core.getSsid();
        assertEquals(ids, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(ids, shown.getStringExtra("text"));
    }

    @Test
    public void showErrorLogShowsTheLoggedErrors() {
        // The %d is filled in before writing, so the error shows as "command test failure 42". The
        // info line must not appear.
        Logger.e("tdbg", "command test failure %d", 42);
        Logger.i("tdbg", "not an error");
        String text = execute("//showerrorlog").getStringExtra("text");
        assertTrue(text, text.contains("E/tdbg: command test failure 42"));
        assertFalse(text, text.contains("not an error"));
    }

    @Test
    public void uploadLogCompressesTheLogsAndUploadsThem() throws Exception {
        // The names in the server's upload folder are taken before the command, so the new archive
        // can be told apart.
        final File uploads = new File(LoopbackServer.getInstance().getUploadDir(), "");
        final List<String> before = list(uploads);
        execute("//uploadlog 3");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once a new file has arrived and no failed upload of type 1 is left pending.
                return list(uploads).size() > before.size()
                        && AppContext.getInstance().getAccount().getFailedSceneStorage().getFailedIdsByType(1).isEmpty();
            }
        });
        assertEquals(app.getString(R.string.str_manual_log_success), ShadowToast.getTextOfLatestToast());
        List<String> added = list(uploads);
        added.removeAll(before);
        assertTrue(added.toString(), added.get(0).startsWith("log_"));
        // The posted archive holds the log folder's files.
        List<String> entries = new ArrayList<>();
        // Lists the entries of the uploaded archive without extracting them.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(uploads, added.get(0))))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // Today's log file is expected among the archived files.
        assertTrue(entries.toString(), entries.contains("Fu" + DateUtils.formatLogDate(new Date()) + ".flog"));

        // An empty log folder gives nothing to zip: the failure toast, and nothing is queued.
        String logDir = AppConfig.logDir;
        // logDir is a static field, so it is pointed at an empty folder only for this part and
        // restored in finally.
        AppConfig.logDir = new File(app.getCacheDir(), "emptylogs").getPath();
        assertTrue(new File(AppConfig.logDir).mkdirs());
        try {
            execute("//uploadlog");
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The failure toast is posted from background work, so the loop idles until it
                    // appears.
                    return app.getString(R.string.str_manual_log_failed).equals(ShadowToast.getTextOfLatestToast());
                }
            });
            assertTrue(AppContext.getInstance().getAccount().getFailedSceneStorage().getFailedIdsByType(1).isEmpty());
        } finally {
            AppConfig.logDir = logDir;
        }
    }

    @Test
    public void copyAnrMakesItsFoldersAndReportsNoTraces() throws Exception {
        // The command works in the background, and the test waits for its error toast.
        execute("//copyanr");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "复制出错！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Off a device there is no /data/anr; the copy and export folders are made all the same.
        assertTrue(new File(AppConfig.ANR_COPY_DIR).isDirectory());
        // No anr.zip is written when there was nothing to copy.
        assertTrue(new File(AppConfig.EXPORT_DIR).isDirectory());
        assertFalse(new File(AppConfig.EXPORT_DIR, "anr.zip").exists());
    }

    @Test
    public void unknownCommandAnswersFalseAndClearEmptiesTheField() {
        // Called directly, a command needs its "//" prefix; only the page adds it to typed text.
        assertFalse(CommandProcessor.processCommand(page.get(), "//nosuchcommand"));
        assertFalse(CommandProcessor.processCommand(page.get(), "version"));
        assertTrue(CommandProcessor.processCommand(page.get(), "//hidedirection"));

        EditText field = (EditText) page.get().findViewById(R.id.edit_command);
        field.setText("//version");
        // The clear button empties the command field.
        page.get().findViewById(R.id.txt_clear).performClick();
        assertEquals("", field.getText().toString());
    }

    /** Types the command, presses Execute and returns the activity it started, if any. */
    private Intent execute(String command) {
        ((EditText) page.get().findViewById(R.id.edit_command)).setText(command);
        page.get().findViewById(R.id.btn_execute).performClick();
        // Idling runs what the click posted to the main looper. getNextStartedActivity returns
        // null when nothing was started.
        shadowOf(getMainLooper()).idle();
        return shadowOf(page.get()).getNextStartedActivity();
    }

    private static List<String> list(File dir) {
        String[] names = dir.list();
        // A new ArrayList is returned because Arrays.asList gives a fixed-size list, on which
        // removeAll would throw once it had to remove a name. A missing folder gives an empty
        // list.
        return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds: the assertion fails the test with "timed out". Each pass
        // idles the main looper so that posted toasts and callbacks run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
