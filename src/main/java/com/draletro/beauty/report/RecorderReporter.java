/*
 * Sends one "recorder_error" event on the TOUTIAO channel through EventReporter. The event carries
 * the failing stage, the error class name and the message, together with the frame width and
 * height. The private constructor leaves INSTANCE as the only object, and it holds no state.
 */
package com.draletro.beauty.report;

import com.draletro.beauty.reporting.event.EventChannel;
import com.draletro.beauty.stats.EventReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports recorder failures (the encoder could not be configured) with the video size.
 */
public final class RecorderReporter {

    public static final RecorderReporter INSTANCE = new RecorderReporter();

    private RecorderReporter() {
    }

    public void reportError(int width, int height, String stage, String errorClass, String message) {
        Map<String, Object> params = new HashMap<>();
        params.put("width", width);
        params.put("height", height);
        params.put("stage", stage);
        params.put("error", errorClass);
        params.put("message", message);
        // Width and height are boxed to Integer here. No value is checked first, so a null stage,
        // error or message goes into the map as null.
        EventReporter.report("recorder_error", params, EventChannel.TOUTIAO);
    }
}
