/*
 * Stand-in for the app-log analytics SDK (a hosted service that can't be had here): events are
 * written to the app's log and kept in memory; the config listener is held but no server config
 * ever arrives.
 */
package com.ss.android.common.applog;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AppLog {
    public interface ConfigUpdateListener {
        void onConfigUpdate();
    }

    private static ConfigUpdateListener configUpdateListener;
    private static final List<String> events = new ArrayList<>();

    public static void setConfigUpdateListener(ConfigUpdateListener listener) {
        configUpdateListener = listener;
    }

    public static synchronized void onEvent(String event, String params) {
        events.add(event + " " + params);
        Log.i("AppLog", event + " " + params);
    }

    public static synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
