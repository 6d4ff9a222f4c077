/*
 * Measures effect values after a camera effect switch and reports them at most once per distinct
 * setup, up to 100 reports per 24-hour window. recordStageTime stores a stage time and restarts a
 * 3-second idle timer on a private handler thread. When the timer fires, onStart sets state 0,
 * loads the window start and report count from settings and, if under the cap, clears the effect
 * stats and schedules reportStats 5 seconds later. While the state is 0, recordEffectValue
 * collects values per effect id. reportStats sets state 1, merges stage times, camera facing,
 * preview size and per-effect averages into one event, and skips keys already sent in this
 * process.
 */
package com.lemon.faceu.plugin.camera.fpsreport;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.reporting.event.EventChannel;
import com.draletro.beauty.stats.EventReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FpsReporter {
    private static FpsReporter instance;
    private static final SparseArray<String> effectIdNames = new SparseArray<>();
    //上报周期是每天
    private final long reportIntervalMs = 24 * 3600 * 1000;
    //上报的最大记录数
    private final int maxRecordCount = 100;
    //切换效果后多久无响应后上报
    private final int idleDelayMs = 3000;
    //上报的延时
    private final int reportDelayMs = 5000;

    public static FpsReporter getInstance() {
        if (instance == null) {
            instance = new FpsReporter();
        }

        return instance;
    }

    static {
        effectIdNames.put(1, "smooth_id");
        effectIdNames.put(40000, "blusher_id");
        effectIdNames.put(2, "reshape_id");
        effectIdNames.put(44000, "eyebrow_id");
        effectIdNames.put(48000, "eye_line_id");
        effectIdNames.put(47000, "eye_shadow_id");
        effectIdNames.put(46000, "facial_id");
        effectIdNames.put(49000, "hair_dye_id");
        effectIdNames.put(42000, "lipstick_id");
        effectIdNames.put(3, "filter_id");
    }

    /**
     * Stage name to time. Its values, joined in map iteration order, form part of the dedup key in
     * reportStats.
     */
    private ConcurrentHashMap<String, Object> stageTimes;
    private ConcurrentHashMap<String, EffectStats> effectStats;
    private ReportHandler handler;
    /**
     * Held in memory only, so duplicate suppression starts over with each new instance.
     */
    private HashSet<String> reportedKeys;

    private long startRecordTime = 0;
    private int recordCount = 0;
    private String previewSize;
    private boolean frontCamera = false;

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    /**
     * -1 after a new stage time, 0 while collecting after onStart, 1 after reportStats;
     * recordEffectValue accepts values only in state 0.
     */
    private int mState = -1;

    private FpsReporter() {
        HandlerThread handlerThread = new HandlerThread("fps-reporter");
        handlerThread.setPriority(Thread.MIN_PRIORITY);
        handlerThread.start();
        // onStart and reportStats run on this low-priority thread, driven by delayed messages. The
        // handler holds the reporter only weakly.
        handler = new ReportHandler(this, handlerThread.getLooper());
        reportedKeys = new HashSet<>();

        reset();
    }

    public void reset() {
        stageTimes = new ConcurrentHashMap<>();
        effectStats = new ConcurrentHashMap<>();

        // Drops pending start and report messages so an old timer cannot fire against the fresh
        // maps.
        handler.removeCallbacksAndMessages(null);
    }

    public void recordStageTime(String key, long time) {
        // Every new stage time cancels any pending start or report and restarts the 3000 ms wait,
        // so rapid switches postpone collection until 3 seconds pass without a switch.
        handler.removeCallbacksAndMessages(null);
        mState = -1;

        if (key != null) {
            stageTimes.put(key, time);
        }
        handler.sendEmptyMessageDelayed(MSG_WHAT_START, idleDelayMs);
    }

    public void recordEffectValue(String effectId, int value) {
        if (mState == 0 && effectStats != null) {
            EffectStats stats = effectStats.get(effectId);
            if (stats == null) {
                stats = new EffectStats();
                effectStats.put(effectId, stats);
            }
            stats.addValue(value);
        }
    }

    private void onStart() {
        mState = 0;
        handler.removeCallbacksAndMessages(null);

        // Settings are read only while the in-memory values are unset; the defaults are the
        // current time and a count of 0.
        if (startRecordTime <= 0 || recordCount <= 0) {
            startRecordTime = AppContext.getInstance().getSettings().getLong("sys_fps_start_record_time", System.currentTimeMillis());
            recordCount = AppContext.getInstance().getSettings().getInt("sys_fps_record_count", 0);
        }

        // For example, a stored start 25 hours ago restarts the window now with a count of 0.
        if (System.currentTimeMillis() - startRecordTime >= reportIntervalMs) {
            startRecordTime = System.currentTimeMillis();
            recordCount = 0;
        }

        // Once 100 reports have been made in the window, no report is scheduled and effectStats is
        // not cleared.
        if (System.currentTimeMillis() - startRecordTime < reportIntervalMs && recordCount < maxRecordCount) {
            effectStats.clear();
            handler.sendEmptyMessageDelayed(MSG_WHAT_REPORT, reportDelayMs);
        }
    }

    private void reportStats() {
        mState = 1;
        handler.removeCallbacksAndMessages(null);

        // Nothing is sent until at least one stage time is recorded and setPreviewSize has been
        // called.
        if (stageTimes.isEmpty() || previewSize == null) {
            return;
        }
        // For a front camera, preview "1280*720" and stage values 120 and 45, the key is
        // "true_1280*720_[120, 45]".
        String key = frontCamera + "_" + previewSize + "_" + stageTimes.values().toString();
        if (reportedKeys.contains(key)) {
            return;
        }

        reportedKeys.add(key);
        HashMap<String, Object> map = new HashMap<>(stageTimes);
        map.put("camera", frontCamera ? "front" : "rear");
        map.put("preview_size", previewSize);
        // Swaps in an empty map and averages the old one, so the next collection starts empty. An
        // effect id equal to a stage key overwrites that stage's value in the event.
        ConcurrentHashMap<String, EffectStats> oldMap = effectStats;
        effectStats = new ConcurrentHashMap<>();
        for (Map.Entry<String, EffectStats> entry : oldMap.entrySet()) {
            map.put(entry.getKey(), entry.getValue().average());
        }
        Logger.i("FpsReporter", recordCount + "，onReport: " + map);
        EventReporter.report("switch_effect", map, new EventChannel[]{EventChannel.TOUTIAO});

        // The window start is stored only at a window's first report; the count is stored after
        // every report so onStart can reload both.
        if (recordCount == 0) {
            AppContext.getInstance().getSettings().setLong("sys_fps_start_record_time", System.currentTimeMillis());
        }
        recordCount++;
        AppContext.getInstance().getSettings().setInt("sys_fps_record_count", recordCount);
    }


    private static final int MSG_WHAT_START = 0, MSG_WHAT_REPORT = 1;

    private static class ReportHandler extends Handler {
        private WeakReference<FpsReporter> ownerRef;

        ReportHandler(FpsReporter owner, Looper looper) {
            super(looper);
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            FpsReporter owner = ownerRef.get();
            // The owner is referenced weakly; once it has been collected, messages are ignored.
            if (owner == null) {
                return;
            }
            switch (msg.what) {
                case MSG_WHAT_START:
                    owner.onStart();
                    break;
                case MSG_WHAT_REPORT:
                    owner.reportStats();
                    break;
            }
        }
    }


    private static class EffectStats {
        private List<Integer> values;

        EffectStats() {
            this.values = new ArrayList<>();
        }

        public void addValue(Integer value) {
            values.add(value);
        }

        public Integer sum() {
            Integer sum = 0;
            for (Integer value : values) {
                sum += value;
            }
            return sum;
        }

        public Integer average() {
            // Rounds the float mean; values 30 and 31 give 30.5, which rounds to 31.
            return Math.round(sum() * 1f / values.size());
        }
    }

    public void setPreviewSize(String previewSize) {
        this.previewSize = previewSize;
    }
}
