package com.draletro.beauty.mainpage;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.draletro.beauty.LaunchApp;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.meiyanmeizhuangzipaixangji.com.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Ui3ScratchTest {
    @BeforeClass
    public static void startServer() throws Exception {
        LoopbackServer.start();
    }

    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try { if (v.getId() > 0) id = " #" + v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { }
        String text = v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text + (v.isSelected() ? " [sel]" : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void drive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LaunchApp.registerCameras();
        LaunchApp.waitForInitThread();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ctl.get();
        idle(3000);
        String step = System.getProperty("step", "all");
        System.out.println("=== start: camera opened " + field(a, "cameraOpened"));
        // switch camera
        a.findViewById(R.id.btn_switch_camera).performClick();
        idle(500);
        System.out.println("=== switched: front " + field(a, "frontCamera") + " opened " + field(a, "cameraOpened"));
        // settings panel
        a.findViewById(R.id.btn_camera_setting).performClick();
        idle(500);
        System.out.println("=== setting content visible " + a.findViewById(R.id.rl_camera_setting_content).getVisibility());
        a.onBackPressed();
        idle(500);
        System.out.println("=== after back: setting content visible " + a.findViewById(R.id.rl_camera_setting_content).getVisibility() + " finishing " + a.isFinishing());
        // grid
        a.findViewById(R.id.btn_multi_grid).performClick();
        idle(300);
        System.out.println("=== grid content visible " + a.findViewById(R.id.rl_multi_grid_content).getVisibility());
        ViewGroup grid = (ViewGroup) a.findViewById(R.id.multi_grid_view);
        System.out.println("grid children " + grid.getChildCount());
        if (grid.getChildCount() > 2) grid.getChildAt(2).performClick();
        idle(300);
        System.out.println("=== setting 159 = " + AppContext.getInstance().getSettings().getInt(159, -1) + " grid visible " + a.findViewById(R.id.rl_multi_grid_content).getVisibility());
        // beauty panel
        a.findViewById(R.id.btn_camera_beauty).performClick();
        idle(500);
        dump(a.findViewById(R.id.ll_camera_bottom), "");
        // filter panel
        a.findViewById(R.id.btn_camera_filter).performClick();
        idle(500);
        dump(a.findViewById(R.id.fl_style_filter_container), "");
        a.onBackPressed();
        idle(300);
        // photo
        a.findViewById(R.id.btn_shutter).performClick();
        idle(2000);
        System.out.println("=== photo: saves " + AppContext.getInstance().getSettings().getInt("sys_picture_save_times", 0));
        // record
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View shutter = a.findViewById(R.id.btn_shutter);
        long t = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(3000);
        System.out.println("=== recording " + field(a, "recording"));
        shutter.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        idle(5000);
        System.out.println("=== after record: recording " + field(a, "recording"));
        dump(a.findViewById(R.id.fl_camera_overlay), "");
        ctl.pause().stop().destroy();
        for (String name : new java.io.File(com.lemon.faceu.common.config.AppConfig.logDir).list()) {
            if (name.endsWith(".flog")) {
                for (String line : java.nio.file.Files.readAllLines(new java.io.File(com.lemon.faceu.common.config.AppConfig.logDir, name).toPath())) {
                    if (line.contains(" W/") || line.contains(" E/") || line.contains("MainActivity") || line.contains("Recorder") || line.contains("Picture")) System.out.println("log: " + line);
                }
            }
        }
    }
}
