/*
 * Funnels analytics events to EventTracker. Callers pass an event name with optional parameters
 * and channels, and the parameters are converted into string maps. Each event goes to every
 * requested channel, or to one default channel when none is given. onDestroy asks the tracker to
 * flush.
 */
package com.draletro.beauty.stats;

import android.content.Context;

import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.draletro.beauty.reporting.event.EventChannel;
import com.draletro.beauty.reporting.event.EventTracker;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 事件上报入口
 */
public class EventReporter {

    public static final String TAG = EventReporter.class.getSimpleName();

    /** 空实现 */
    public static void logEvent(String event, String value) {
        // 不进行上报
    }

    public static void reportEffectParams(CameraParams input) {
        if (input == null) {
            return;
        }
        Map<String, Object> entryMap = new HashMap<String, Object>();
        // A null input returns at once. The effect type and id must both be at least 1 for an
        // entry to be made, and types 1, 2 and 3 go under the filter, beauty and shape keys.
        if (input.effectType >= 1 && input.effectId >= 1) {
            switch (input.effectType) {
                case 1:
                    entryMap.put("filter", input.effectId);
                    break;
                case 2:
                    entryMap.put("beauty", input.effectId);
                    break;
                case 3:
                    entryMap.put("shape", input.effectId);
                    break;
            }
        }
    }

    public static void reportSettingsClick() {
        EventTracker.report("click_setting_camera_page", EventChannel.TOUTIAO);
    }

    public static void reportLaunch(String entry, Context context) {
        reportLaunchWithParams(entry, context, "", "");
    }

    public static void reportLaunchWithParams(String entry, Context context, String keyword, String source) {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("enter_from", entry);
        EventTracker.report("launch_app", eventMap, EventChannel.TOUTIAO);
    }

    public static void report(String event, EventChannel... channels) {
        report(event, new HashMap<String, String>(), channels);
    }

    /**
     * Every value is turned into text with String.valueOf, so a null value is sent as "null" and
     * the number 3 as "3". An empty channel list is replaced by the default channel, so a call
     * with no channels still sends the event once.
     */
    public static void report(String event, Map<String, ?> params, EventChannel... channels) {
        Map<String, String> values = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        if (channels.length == 0) {
            channels = new EventChannel[]{EventChannel.TOUTIAO};
        }
        for (EventChannel channel : channels) {
            EventTracker.report(event, values, channel);
        }
    }

    /**
     * Copies each top-level key of the JSON object with String.valueOf. A nested object is
     * therefore sent as its JSON text, not flattened.
     */
    public static void reportJsonEvent(String event, JSONObject params, EventChannel channel) {
        Map<String, String> values = new HashMap<String, String>();
        java.util.Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, String.valueOf(params.opt(key)));
        }
        EventTracker.report(event, values, channel);
    }

    public static void onDestroy() {
        EventTracker.flush();
    }
}
