/*
 * Drives EventReporter's static methods and reads AppLog.getEvents(), where each entry is the
 * event name, a space and a JSON object of string values. The test records the list size first and
 * checks the next five entries. Events logged by app start are therefore skipped, and entry order
 * must match call order.
 */
package com.draletro.beauty.stats;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.reporting.event.EventChannel;
import com.ss.android.common.applog.AppLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * The event reporter: each call builds its map of string values and hands it to the tracker, which
 * writes it to the app-log SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {

    @Before
    public void setUp() throws Exception {
        LaunchApp.waitForInitThread();
    }

    @Test
    public void callsBuildTheirMapsAndReachTheTracker() throws Exception {
        // Entries logged before this point are skipped by index.
        int before = AppLog.getEvents().size();
        // A map of numbers and no channel, as the video decorate page sends it.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("duration", 12);
        // A null value still reaches the tracker, written as the string "null".
        params.put("music", null);
        EventReporter.report("decorate_save_video_infoV2", params);
        // JSON numbers and booleans arrive as strings: 3 becomes "3", true becomes "true".
        EventReporter.reportJsonEvent("video_save_video", new JSONObject().put("beauty", 3).put("hd", true),
                EventChannel.TOUTIAO);
        EventReporter.reportLaunch("icon", RuntimeEnvironment.getApplication());
        EventReporter.reportSettingsClick();
        EventReporter.report("video_decorate_send");

        List<String> events = AppLog.getEvents().subList(before, before + 5);
        assertEvent("decorate_save_video_infoV2", "{\"duration\":\"12\",\"music\":\"null\"}", events.get(0));
        assertEvent("video_save_video", "{\"beauty\":\"3\",\"hd\":\"true\"}", events.get(1));
        // reportLaunch logs launch_app with the entry point under enter_from.
        assertEvent("launch_app", "{\"enter_from\":\"icon\"}", events.get(2));
        assertEvent("click_setting_camera_page", "{}", events.get(3));
        assertEvent("video_decorate_send", "{}", events.get(4));
    }

    private static void assertEvent(String name, String params, String event) throws Exception {
        // Splits at the first space, so the name ends there and the rest is the JSON.
        int space = event.indexOf(' ');
        assertEquals(name, event.substring(0, space));
        JSONObject expected = new JSONObject(params);
        JSONObject actual = new JSONObject(event.substring(space + 1));
        // Equal key counts plus equal values for every expected key means the same key set; key
        // order is ignored.
        assertEquals(expected.length(), actual.length());
        for (Iterator<String> keys = expected.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, expected.get(key), actual.get(key));
        }
    }
}
