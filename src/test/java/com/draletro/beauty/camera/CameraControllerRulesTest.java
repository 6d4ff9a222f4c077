/*
 * Drives two camera-page controls with real events and checks the values they produce. The
 * exposure test builds a bar inside a root layout, so that ExposureController can find it by id.
 * It then feeds the bar a touch sequence and records each level and scale the listener gets. The
 * light test clicks SwitchLightLayout's button until the light mode is off again, and records the
 * label before and after each click.
 */
package com.draletro.beauty.camera;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.camera.controller.main.exposure.ExposureController;
import com.draletro.beauty.camera.controller.main.setting.SwitchLightLayout;
import com.draletro.beauty.uimodule.view.DecorateExposureBar;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.meiyanmeizhuangzipaixangji.com.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The rules of the camera page's controllers: exposure level to exposure value, the light cycle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CameraControllerRulesTest {
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Waits for the boot's init thread so that the tests do not race it.
        LaunchApp.waitForInitThread();
    }

    @Test
    public void exposureLevelMapsTopToBrightestAndBottomToDarkest() {
        FrameLayout root = new FrameLayout(app);
        DecorateExposureBar bar = new DecorateExposureBar(app);
        // ExposureController finds the bar under root through this id.
        bar.setId(R.id.exposure_adjust_bar);
        root.addView(bar);
        final List<String> values = new ArrayList<>();
        // Each change is recorded as "level:scale×1000", rounded, so that float values compare
        // exactly.
        new ExposureController(root, 0, new ExposureController.OnExposureChangeListener() {
            @Override
            public void onExposureChanged(float scale, int level) {
                values.add(level + ":" + Math.round(scale * 1000));
            }
        });
        // A 24 px thumb each end: y - 24 is the level on a 148 px bar.
        bar.layout(0, 0, 60, 148);
        // y = 24 gives level 0, 49 gives 25, 74 gives 50 and 124 gives 100: the level is y − 24 on
        // the 100 px between the thumbs.
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 24, 0));
        for (float y : new float[]{49, 74, 124}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, y, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 30, 124, 0));
        // The levels 0, 25, 50 and 100 map to scales 0.85, 0.425, 0 and −1.325.
        assertEquals("[0:850, 25:425, 50:0, 100:-1325]", values.toString());
    }

    @Test
    public void lightCyclesThroughTheLightsTheCameraHas() {
        // Labels, * while on: soft light first, then the flash, then off.
        assertEquals("[柔光/闪光, 柔光*, 闪光灯*, 柔光/闪光]", cycle(true, true));
        // With only one light, a single click turns it on and a second turns it off, so three
        // labels are recorded.
        assertEquals("[柔光, 柔光*, 柔光]", cycle(true, false));
        assertEquals("[闪光灯, 闪光灯*, 闪光灯]", cycle(false, true));
    }

    /** The label before and after each click until the light is off again. */
    private String cycle(boolean soft, boolean flash) {
        SwitchLightLayout layout = new SwitchLightLayout(app);
        layout.setLightAvailability(soft, flash);
        TextView label = layout.findViewById(R.id.tv_camera_light);
        List<String> labels = new ArrayList<>();
        labels.add(label.getText() + (label.isSelected() ? "*" : ""));
        // do-while clicks at least once, since the layout starts in LIGHT_OFF, and stops when the
        // mode comes back to LIGHT_OFF.
        do {
            layout.findViewById(R.id.btn_camera_light).performClick();
            labels.add(label.getText() + (label.isSelected() ? "*" : ""));
        } while (layout.getCurStatusMode() != SwitchLightLayout.LightMode.LIGHT_OFF);
        return labels.toString();
    }
}
