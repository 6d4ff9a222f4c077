/*
 * Boots the app under Robolectric and walks it into a visible activity, printing what came up
 * along the way. The launch test first registers cameras and waits for the init thread. It then
 * reports the app's core state, log and data folders, and the warnings in the log. Next it builds
 * an intent from system properties, starts the activity and idles the main looper. Last, it dumps
 * the view tree and renders the window to a PNG. Other tests reuse registerCameras, useAppStorage
 * and waitForInitThread as shared setup.
 */
package com.draletro.beauty;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.stubs.server.LoopbackServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program in its host, as Android would: Robolectric creates FuApplication from the
 * manifest, then this launches the launcher activity (or -Dactivity=..., with -Dextras=k=v,...),
 * drives it to resumed, prints the visible view tree and writes a PNG of the window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LaunchApp {

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the local stub server before any test in the class.
        LoopbackServer.start();
        System.out.println("server: " + LoopbackServer.getBaseUrl());
    }

    @Test
    public void launch() throws Exception {
        // Cameras must be registered before launch so that code querying the camera list finds a
        // back and a front camera.
        registerCameras();
        waitForInitThread();
        AppContext app = AppContext.getInstance();
        System.out.println("AppContext ready: " + (app != null && app.isReady())
                + (app != null && app.getAccount() != null ? ", account " + app.getAccount().getUid() : ""));
        System.out.println("log dir: " + AppConfig.logDir + " exists=" + new File(AppConfig.logDir).isDirectory()
                + ", files=" + String.join(" ", listNames(AppConfig.logDir)));
        System.out.println("AppConfig dirs made: " + new File(AppConfig.rootDir).isDirectory()
                + " (" + String.join(" ", listNames(AppConfig.rootDir)) + ")");

        // Runs before the activity starts, so only problems logged while booting are shown.
        printLogProblems();

        Intent intent = buildIntent();
        // A null intent means the package manager resolved no launcher activity, so the test stops
        // after the application boot.
        if (intent == null) {
            System.out.println("No launcher activity in the manifest yet: FuApplication booted only.");
            return;
        }
        // setup() drives the activity through create, start and resume, so its views exist when
        // the tree is printed.
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        // A second for what the page asks of the servers and loads in the background (the
        // config's H5 entrance image) to reach the window.
        for (int i = 0; i < 50; i++) {
            // Each pass runs what is queued on the main looper, then sleeps 20 ms so that
            // background threads can post results: 50 passes make about one second.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever the last sleep let in.
        shadowOf(getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        System.out.println("Activity: " + activity.getClass().getName());
        printTree(decor, "");
        writePng(decor, activity.getClass().getSimpleName());
    }

    public static void registerCameras() {
        // Back camera is id 0 with orientation 90, and front camera is id 1 with orientation 270,
        // the usual values for a portrait phone.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Robolectric gives each test its own storage while the app's folders (AppConfig) and the
     * FileProvider's roots stay those of the first application in the process: point the external
     * storage back at the app's folders and let the FileProvider read its roots again.
     */
    public static void useAppStorage() throws Exception {
        // Without this, external storage paths would resolve under the per-test folder rather than
        // under AppConfig.externalStorageDir.
        ShadowEnvironment.setExternalStorageDirectory(new File(AppConfig.externalStorageDir).toPath());
        // Clearing FileProvider's private static cache through reflection makes the next
        // getUriForFile read its roots again.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Waits for the app's background init thread to finish its steps.
     */
    public static void waitForInitThread() throws InterruptedException {
        // Matches by thread name only. If no such thread is alive, this returns at once. A join
        // that times out after 30 s does not fail; the caller just goes on.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("InitializeThread".equals(thread.getName())) {
                thread.join(30000);
            }
        }
    }

    /**
     * The warnings and errors the app wrote to its log file so far.
     */
    private static void printLogProblems() throws IOException {
        // Only files ending in .flog are read. A line is printed when it contains " W/" or " E/",
        // the level tags of warnings and errors.
        for (String name : listNames(AppConfig.logDir)) {
            if (name.endsWith(".flog")) {
                for (String line : Files.readAllLines(new File(AppConfig.logDir, name).toPath())) {
                    if (line.contains(" W/") || line.contains(" E/")) {
                        System.out.println("log: " + line);
                    }
                }
            }
        }
    }

    private static String[] listNames(String dir) {
        String[] names = new File(dir).list();
        // File.list() returns null for a missing or unreadable folder, so this gives an empty
        // array that callers can loop over or join.
        return names == null ? new String[0] : names;
    }

    private static Intent buildIntent() {
        // An empty activity property, the default, means the activity is resolved from the
        // manifest's launcher entry.
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
            if (info == null) {
                return null;
            }
            // The intent is pinned to the resolved class, so activityClass can read it back from
            // getComponent().
            intent = main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        } else {
            // The name must be a fully qualified class name, because activityClass loads it with
            // Class.forName.
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        String extras = System.getProperty("extras", "");
        // With -Dextras=mode=2,x the intent gets "mode" with value "2", and "x" is skipped because
        // it has no '='. An empty property splits to one empty string, which is skipped too. Keys
        // are trimmed, values are not, and every value is put as a String.
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq).trim(), pair.substring(eq + 1));
            }
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Class.forName throws ClassNotFoundException if the name is not on the classpath.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void printTree(View view, String indent) {
        // Views that are INVISIBLE or GONE are skipped, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // Ids made at runtime have no resource entry, and the lookup then throws; the hex id
            // is printed in their place.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(Integer.toHexString(view.getId()));
            }
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTree(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void writePng(View decor, String name) throws Exception {
        // 1080 x 1920 px equals the configured 360 x 640 dp at xxhdpi, which scales by 3.
        int width = 1080;
        int height = 1920;
        // Measuring and laying out at that exact size means the window is drawn at full size,
        // whatever size it had before.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/launch-" + name + ".png");
        // Creates target/ if missing, so the stream can open the file.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getPath());
    }
}
