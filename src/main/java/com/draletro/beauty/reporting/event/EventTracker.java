package com.draletro.beauty.reporting.event;

import com.ss.android.common.applog.AppLog;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands reported events to the analytics SDK of their channel.
 */
public class EventTracker {

    public static void report(String event, EventChannel channel) {
        report(event, new HashMap<String, String>(), channel);
    }

    /**
     * The params go to AppLog as one JSON object string. The overload without params sends "{}".
     */
    public static void report(String event, Map<String, String> params, EventChannel channel) {
        AppLog.onEvent(event, new JSONObject(params).toString());
    }

    /**
     * Reported events are handed on at once, so nothing is left to send.
     */
    public static void flush() {
    }
}
