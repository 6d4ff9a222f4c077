/*
 * Measures, per named operation, the time between successive mark calls. When recording stops, it
 * writes each operation's statistics plus pairwise ratios into the JSONObject given to start. A
 * session runs from start to stop: marks outside a session are ignored, starting twice throws, and
 * stop without a start does nothing. Once more than 30 minutes have passed since the session's
 * first mark, mark calls stop itself. Every public method except getInstance synchronizes on the
 * singleton, so mark, stop and the report writing never interleave.
 */
package com.lemon.faceu.plugin.camera.fpsreport;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主要记录手机耗时操作时间, 主要有一下耗时操作:
 * 1. 每帧数据进入后, 1.1 人脸识别过程, 1.2 渲染过程
 * <p/>
 * 上面的操作为独立操作时间, 相互之间没有依靠关系
 * 相对量为每两种操作之间的比值
 */
public class CameraTimeRecorder {

    /**
     * 单例
     */
    private static volatile CameraTimeRecorder instance;

    /**
     * Double-checked locking; the volatile field lets other threads see the fully built instance
     * without taking the lock.
     */
    public static CameraTimeRecorder getInstance() {
        if (instance == null) {
            synchronized (CameraTimeRecorder.class) {
                if (instance == null) {
                    instance = new CameraTimeRecorder();
                }
            }
        }
        return instance;
    }

    /**
     * 按Key值有序
     */
    private static Comparator<Map.Entry<String, Object>> keyOrder = new Comparator<Map.Entry<String, Object>>() {
        public int compare(Map.Entry<String, Object> e1, Map.Entry<String, Object> e2) {
            return e1.getKey().compareTo(e2.getKey());
        }
    };
    /**
     * 记录操作时间
     */
    private final HashMap<String, FrameStats> timers = new HashMap<>();
    /**
     * 记录上次操作时间
     */
    private final HashMap<String, Long> lastMarkTimes = new HashMap<>();
    /**
     * 已出现过的key值, 若新来的key值出现过, 则计算与该key上次时间的差
     */
    private final HashSet<String> seenKeys = new HashSet<>();

    private boolean mStart = false;
    /**
     * -1 means no mark has happened yet in this session; the first mark sets it.
     */
    private long mStartTime = -1;
    /**
     * Set by start and nulled after a successful write, so each object receives at most one
     * report.
     */
    private JSONObject reportJson;

    /**
     * 开始记录
     *
     * @param head 结果写入的JSONObject
     */
    public synchronized void start(JSONObject head) {
        if (mStart) {
            throw new RuntimeException();
        }
        reportJson = head;
        mStart = true;
    }

    /**
     * 停止记录。需配合start方法使用
     */
    public synchronized void stop() {
        if (!mStart) {
            return;
        }
        // The report is built before the maps are cleared, since it reads timers.
        computeRelatives();

        mStart = false;
        mStartTime = -1;
        lastMarkTimes.clear();
        seenKeys.clear();
        timers.clear();
    }

    /**
     * The old session's report goes into its own JSON object before the new one begins.
     */
    public synchronized void restart(JSONObject json) {
        stop();
        start(json);
    }

    private static final int ONE_MINUTE = 60 * 1000;
    /**
     * 30 × 60 000 = 1 800 000 ms.
     */
    private static final int MAX_REPORT_TIME = 30 * ONE_MINUTE;

    public synchronized void mark(String key) {
        if (!mStart) {
            return;
        }

        long current = System.currentTimeMillis();

        FrameStats stats = timers.get(key);
        if (stats == null) {
            stats = new FrameStats(key, true);
            timers.put(key, stats);
        }

        if (mStartTime < 0) {
            mStartTime = current;
        }

        if (seenKeys.contains(key)) {
            // seenKeys and lastMarkTimes are filled together, so the lookup is present here. A
            // backward clock step would give a negative gap, which is clamped to 0; marks at 1000
            // and 1033 add 33.
            long duration = current - lastMarkTimes.get(key);
            stats.addFrameTime(Math.max(duration, 0));
        } else {
            seenKeys.add(key);
            // A key's first mark adds 0 so that it is counted.
            stats.addFrameTime(0);
        }

        lastMarkTimes.put(key, current);

        // 30 分钟后上报
        if (current - mStartTime > MAX_REPORT_TIME) {
            // Calling the synchronized stop from here works because Java monitors are reentrant.
            stop();
        }
    }

    /**
     * 计算每种操作间相对关系, 如 变化频率
     */
    private void computeRelatives() {
        // For each ordered pair of distinct keys, three ratios are written, e.g. keys preview and
        // render give both "_preview_render" and "_render_preview" entries. If any toMap returns
        // null, or any other key has a count of 0, the method returns before writing, and nothing
        // is reported.
        HashMap<String, Object> topLevelMap = new HashMap<>();

        for (Map.Entry<String, FrameStats> e : timers.entrySet()) {
            String e1Name = e.getKey();
            FrameStats e1Stats = e.getValue();
            HashMap<String, Object> e1Map = e1Stats.toMap();
            if (e1Map == null) {
                return;
            }
            topLevelMap.putAll(e1Map);

            for (Map.Entry<String, FrameStats> e2 : timers.entrySet()) {
                if (e2 == e) {
                    continue;
                }
                String e2Name = e2.getKey();
                FrameStats e2Stats = e2.getValue();
                if (e2Stats.count == 0) {
                    // 有操作没有数据, 放弃上报
                    return;
                } else {
                    float rate = e1Stats.frameRate / e2Stats.frameRate;
                    topLevelMap.put("-relative_rate_" + e1Name + "_" + e2Name, FrameStats.FORMAT.format(rate));

                    // 操作用时 相对值
                    float actionR;

                    // The ratio is -1 when the divisor's average is zero.
                    actionR = e2Stats.nearChangeAbsAverage == 0 ? -1 : e1Stats.nearChangeAbsAverage / e2Stats.nearChangeAbsAverage;
                    topLevelMap.put("-relative_near_change_abs_" + e1Name + "_" + e2Name, FrameStats.FORMAT.format(actionR));

                    actionR = e2Stats.wholeChangeAbsAverage == 0 ? -1 : e1Stats.wholeChangeAbsAverage / e2Stats.wholeChangeAbsAverage;
                    topLevelMap.put("-relative_whole_change_abs_" + e1Name + "_" + e2Name, FrameStats.FORMAT.format(actionR));
                }
            }

        }

        // all done  写
        writeToJson(topLevelMap);
    }

    /**
     * 写入JSONObject
     *
     * @param map frameStats数据
     */
    private void writeToJson(HashMap<String, Object> map) {
        // If nothing was marked, nothing is written and reportJson stays set.
        if (map.size() == 0) {
            return;
        }

        if (reportJson == null) {
            throw new RuntimeException();
        }

        for (Map.Entry<String, Object> e : map.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            try {
                reportJson.put(key, value);
            } catch (JSONException e1) {
                throw new RuntimeException();
            }
        }
        reportJson = null;
    }

}
