/*
 * Checks CameraConfigApplier.applyConfig. It reads a CameraConfig's fields, stored settings and
 * the static CompatConfig.current value, and writes a snapshot into config.resultJson, which the
 * tests then read key by key. tearDown puts CompatConfig.current back to 1, because the value is
 * static and would otherwise carry into later tests.
 */
package com.draletro.beauty.stats;

import com.draletro.beauty.LaunchApp;
import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lm.camerabase.camera.CameraInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The camera-settings snapshot a capture reports: its JSON from the capture's config, the
 * selections and the stored camera preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraConfigApplierTest {

    @Before
    public void setUp() throws Exception {
        LaunchApp.waitForInitThread();
    }

    @After
    public void tearDown() {
        CompatConfig.current.value = 1;
    }

    @Test
    public void snapshotOfARecordingFromTheFrontCamera() throws Exception {
        CameraConfigApplier.CameraConfig config = new CameraConfigApplier.CameraConfig();
        config.frontCamera = true;
        config.orientationMode = 1;
        // 2999 ms reports a duration of 2: partial seconds are dropped.
        config.durationMs = 2999;
        config.outputPath = "/sdcard/v.mp4";
        config.pendingFilterTag = "tag";
        CameraConfigApplier.applyConfig(config);

        JSONObject json = config.resultJson;
        assertEquals("front", json.getString("camera"));
        // Mode 1 without sensor info reports orientation 1; durations count whole seconds.
        assertEquals(1, json.getInt("orientation"));
        assertEquals(2, json.getLong("duration"));
        assertEquals("/sdcard/v.mp4", json.getString("output_path"));
        assertEquals("2", json.getString("compat_mode"));
        // applyConfig empties the pending filter tag after using it.
        assertEquals("", config.pendingFilterTag);
    }

    @Test
    public void orientationAndCaptureModesFollowTheirRules() throws Exception {
        CameraConfigApplier.CameraConfig config = new CameraConfigApplier.CameraConfig();
        config.orientationMode = 1;
        config.sensorInfo = new CameraInfo();
        // With mode 1, a display rotation of 270 reports orientation 3, one step per 90 degrees.
        config.sensorInfo.displayRotation = 270;
        // Stored setting 20190 holding 1 appears as no_mirror_mode "1".
        AppContext.getInstance().getSettings().setInt(20190, 1);
        CameraConfigApplier.applyConfig(config);
        assertEquals(3, config.resultJson.getInt("orientation"));
        assertEquals("1", config.resultJson.getString("no_mirror_mode"));

        // Any other mode reports the fallback; forcing no mirror stores 0.
        config.orientationMode = 0;
        // Mode 0 is not 1, so orientation comes from the fallback, 2.
        config.fallbackOrientation = 2;
        // Forcing no mirror overrides the stored 1, so the snapshot reports "0".
        config.forceNoMirror = true;
        // Compat 1 on a device without the sdk selection becomes 0; 2 with selection 2 becomes 1.
        AppContext.getInstance().getSettings().setInt(20171, 1);
        CompatConfig.current.value = 0;
        // The same config object is reused; each applyConfig call writes a fresh resultJson.
        CameraConfigApplier.applyConfig(config);
        assertEquals(2, config.resultJson.getInt("orientation"));
        assertEquals("0", config.resultJson.getString("no_mirror_mode"));
        assertEquals("0", config.resultJson.getString("compat_mode"));

        AppContext.getInstance().getSettings().setInt(20171, 2);
        CompatConfig.current.value = 2;
        CameraConfigApplier.applyConfig(config);
        // Selection 2 with compat value 2 reports "1".
        assertEquals("1", config.resultJson.getString("compat_mode"));
    }
}
