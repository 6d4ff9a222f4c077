/*
 * Collects frame durations for one pipeline stage ("preview", "detect" or "render") and exports a
 * chosen subset as a map. addFrameTime ignores zeros and rejects negatives. It keeps the first two
 * samples aside as warm-up, and from the third on it updates the running total, mean, rate, max
 * and min with their indices, fractions of the mean and a flag word. With trendEnabled it also
 * tracks each sample's change against the previous sample (near) and against the current mean
 * (whole), split into rises and drops. toMap emits only keys listed in statKeys, prefixed with the
 * type.
 */
package com.lemon.faceu.plugin.camera.fpsreport;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FrameStats {

    /**
     * The constructor accepts only these three types and throws IllegalArgumentException for any
     * other string.
     */
    private static final List validTypes = Arrays.asList("preview", "detect", "render");
    /**
     * Holds the same three types as validTypes, so addFrameTime's check passes for every instance
     * the constructor allows.
     */
    private static List<String> timedTypes = Arrays.asList("preview", "detect", "render");

    /**
     * Whitelist used by putStat: only these ten keys reach toMap's result, so counts, rates,
     * indices and flags are computed but not exported.
     */
    private static List<String> statKeys = Arrays.asList(
            "base_frame_first_time",
            "base_average_time",
            "base_max_time",
            "base_max_time_fraction",
            "base_min_time",
            "base_min_time_fraction",
            "trend_near_change_abs_average_time",
            "trend_near_change_abs_fraction",
            "trend_whole_change_abs_average_time",
            "trend_whole_change_abs_fraction"
            );

    public final String type;
    public final boolean trendEnabled;

    public FrameStats(String type, boolean trendEnabled) {
        if (!validTypes.contains(type)) {
            throw new IllegalArgumentException();
        }
        this.type = type;
        this.trendEnabled = trendEnabled;
    }

    public FrameStats(String type) {
        this(type, false);
    }


    public void addFrameTime(long time) {
        if (!timedTypes.contains(type)) {
            return;
        }

        // A negative duration throws IllegalArgumentException; a zero duration is dropped without
        // being counted.
        if (time < 0) {
            throw new IllegalArgumentException();
        }

        if (time == 0) {
            return;
        }

        // count includes the warm-up samples. For the samples 40, 35 and 33, the first two are
        // stored aside and 33 becomes the first counted sample, with availableCount 0.
        count++;
        if (count < 3) {
            if (count == 1) {
                firstTime = time;
            } else if (count == 2) {
                secondTime = time;
            }

            return;
        }

        // thirdTime is the first sample that enters the statistics and is written only once.
        if (availableCount == 0) {
            thirdTime = time;
        }

        totalTime += time;
        // availableCount is incremented at the end, so +1 includes this sample. After 33 and 37
        // the total is 70 and the mean is 35, so frameRate is 1000/35, about 28.57.
        averageTime = (float) totalTime / (availableCount + 1);

        frameRate = 1000f / averageTime;

        if (time > maxTime) {
            maxTime = time;
            maxTimeIndex = availableCount;
        }
        // Continuing the example, a max of 37 over a mean of 35 gives a fraction of about 1.06.
        maxTimeFraction = (float) maxTime / averageTime;
        // firstTime is a warm-up sample outside the statistics, so bit 0 is set only when the max
        // happens to equal it. For instance, warm-up 40 followed by a counted 40 sets it.
        if (maxTime == firstTime) {
            maxMinFlag |= (1 << 0);
        } else {
            maxMinFlag &= ~(1 << 0);
        }
        // Bit 2 stays set only while this sample is the max, either a new max or a tie with it.
        if (maxTime == time) {
            maxMinFlag |= (1 << 2);
        } else {
            maxMinFlag &= ~(1 << 2);
        }

        if (time < minTime) {
            minTime = time;
            minTimeIndex = availableCount;
        }
        minTimeFraction = (float) minTime / averageTime;
        if (minTime == firstTime) {
            maxMinFlag |= (1 << 1);
        } else {
            maxMinFlag &= ~(1 << 1);
        }
        if (minTime == time) {
            maxMinFlag |= (1 << 3);
        } else {
            maxMinFlag &= ~(1 << 3);
        }

        // Near-trend tracking starts at the second counted sample, since it needs lastTime from a
        // counted sample.
        if (trendEnabled && availableCount != 0) {
            // Going from 33 to 37 gives +4, which counts as a rise.
            long nearChange = time - lastTime;
            if (nearChange != 0) {
                if (nearChange > 0) {
                    nearRiseTotal += nearChange;
                    nearRiseCount++;
                    nearRiseAverage = (float) nearRiseTotal / nearRiseCount;
                    nearRiseFraction = nearRiseAverage / averageTime;
                    // The state is 1 after a rise, 2 after a drop and 0 after no change. The
                    // change count grows on each entry into a rise or drop, so the changes +, +,
                    // −, 0, − give 3.
                    if (nearTrendState != 1) {
                        nearTrendState = 1;
                        nearTrendChangeCount++;
                    }
                } else {
                    nearDropTotal += nearChange;
                    nearDropCount++;
                    nearDropAverage = (float) nearDropTotal / nearDropCount;
                    nearDropFraction = nearDropAverage / averageTime;
                    if (nearTrendState != 2) {
                        nearTrendState = 2;
                        nearTrendChangeCount++;
                    }
                }

                // The trend is 1 or 2 only when one side leads in both count and magnitude; a
                // mixed result gives 0.
                if (nearRiseCount > nearDropCount && nearRiseTotal > Math.abs(nearDropTotal)) {
                    nearAverageTrend = 1;
                } else if (nearRiseCount < nearDropCount && nearRiseTotal < Math.abs(nearDropTotal)) {
                    nearAverageTrend = 2;
                } else {
                    nearAverageTrend = 0;
                }

                nearChangeCount++;
                // The signed net change versus the absolute change: rises +4 and +2 with a drop of
                // −3 give a net of 3 and an absolute total of 9.
                nearChangeTotal = nearRiseTotal + nearDropTotal;
                nearChangeAverage = (float) nearChangeTotal / nearChangeCount;
                nearChangeFraction = nearChangeAverage / averageTime;

                nearChangeAbsTotal = nearRiseTotal + Math.abs(nearDropTotal);
                nearChangeAbsAverage = (float) nearChangeAbsTotal / nearChangeCount;
                nearChangeAbsFraction = nearChangeAbsAverage / averageTime;
            } else {
                nearTrendState = 0;
            }

            // The change is measured against the mean that already includes this sample: 37
            // against a mean of 35 is +2.
            float wholeChange = time - averageTime;
            if (wholeChange != 0) {
                if (wholeChange > 0) {
                    // The long cast truncates after each addition, so fractions are lost: 0 + 2.5
                    // stores 2.
                    wholeRiseTotal = (long) (wholeRiseTotal + wholeChange);
                    wholeRiseCount++;
                    wholeRiseAverage = (float) wholeRiseTotal / wholeRiseCount;
                    wholeRiseFraction = wholeRiseAverage / averageTime;
                    if (wholeTrendState != 1) {
                        wholeTrendState = 1;
                        wholeTrendChangeCount++;
                    }
                } else {
                    // Drop totals stay negative and are truncated toward zero: 0 + (−1.6) stores
                    // −1.
                    wholeDropTotal = (long) (wholeDropTotal + wholeChange);
                    wholeDropCount++;
                    wholeDropAverage = (float) wholeDropTotal / wholeDropCount;
                    wholeDropFraction = wholeDropAverage / averageTime;
                    if (wholeTrendState != 2) {
                        wholeTrendState = 2;
                        wholeTrendChangeCount++;
                    }
                }

                if (wholeRiseCount > wholeDropCount && wholeRiseTotal > Math.abs(wholeDropTotal)) {
                    wholeAverageTrend = 1;
                } else if (wholeRiseCount < wholeDropCount && wholeRiseTotal < Math.abs(wholeDropTotal)) {
                    wholeAverageTrend = 2;
                } else {
                    wholeAverageTrend = 0;
                }

                wholeChangeCount++;
                wholeChangeTotal = wholeRiseTotal + wholeDropTotal;
                wholeChangeAverage = (float) wholeChangeTotal / wholeChangeCount;
                wholeChangeFraction = wholeChangeAverage / averageTime;

                wholeChangeAbsTotal = wholeRiseTotal + Math.abs(wholeDropTotal);
                wholeChangeAbsAverage = (float) wholeChangeAbsTotal / wholeChangeCount;
                wholeChangeAbsFraction = wholeChangeAbsAverage / averageTime;
            } else {
                wholeTrendState = 0;
            }
        }

        // Incremented last, so the indices recorded above are this sample's 0-based position among
        // counted samples.
        availableCount++;
        lastTime = time;
    }

    public long totalTime = 0;
    public float averageTime = 0f;

    public float frameRate = 0f;

    public long availableCount = 0;
    public long count = 0;

    public long lastTime = 0;

    public long firstTime = 0;
    public long secondTime = 0;
    public long thirdTime = 0;

    /**
     * Extreme starting values make the first counted sample both the max and the min.
     */
    public long maxTime = Long.MIN_VALUE;
    public long maxTimeIndex = -1L;
    public float maxTimeFraction = 0f;

    public long minTime = Long.MAX_VALUE;
    public long minTimeIndex = -1L;
    public float minTimeFraction = 0f;

    // bits 0/1: max/min equals the first frame; bits 2/3: max/min equals the latest frame
    public long maxMinFlag = 0;

    public long nearRiseTotal;
    public float nearRiseAverage = 0f;
    public float nearRiseFraction = 0f;
    public long nearRiseCount = 0;

    public long nearDropTotal;
    public float nearDropAverage = 0f;
    public float nearDropFraction = 0f;
    public long nearDropCount = 0;

    public long nearChangeCount = 0;
    public long nearChangeTotal = 0;
    public float nearChangeAverage = 0f;
    public float nearChangeFraction = 0f;

    public long nearChangeAbsTotal = 0;
    public float nearChangeAbsAverage = 0f;
    public float nearChangeAbsFraction = 0f;

    public int nearTrendState = 0;
    public int nearAverageTrend = 0;
    public long nearTrendChangeCount = 0;

    public long wholeRiseTotal;
    public float wholeRiseAverage = 0f;
    public long wholeRiseCount = 0;
    public float wholeRiseFraction = 0f;

    public float wholeDropAverage = 0f;
    public float wholeDropFraction = 0f;
    public long wholeDropTotal;
    public long wholeDropCount = 0;

    public long wholeChangeCount = 0;
    public long wholeChangeTotal = 0;
    public float wholeChangeAverage = 0f;
    public float wholeChangeFraction = 0f;

    public long wholeChangeAbsTotal = 0;
    public float wholeChangeAbsAverage = 0f;
    public float wholeChangeAbsFraction = 0f;

    public int wholeTrendState = 0;
    public int wholeAverageTrend = 0;
    public long wholeTrendChangeCount = 0;



    public HashMap<String, Object> toMap() {
        // The result is null only before any nonzero sample. With warm-up samples only, a map
        // still comes back, holding a mean of 0 and the extreme starting values for max and min.
        if (count == 0) {
            return null;
        }
        HashMap<String, Object> result = new HashMap<>();

        putStat(result, "base_frame_count", count);
        putStat(result, "base_frame_rate", FORMAT.format(frameRate));
        putStat(result, "base_frame_first_time", firstTime);
        putStat(result, "base_frame_second_time", secondTime);
        putStat(result, "base_frame_third_time", thirdTime);

        putStat(result, "base_available_count", availableCount);
        putStat(result, "base_average_time", FORMAT.format(averageTime));
        putStat(result, "base_total_time", totalTime);
        putStat(result, "base_max_time", maxTime);
        putStat(result, "base_max_time_index", maxTimeIndex);
        putStat(result, "base_max_time_fraction", FORMAT.format(maxTimeFraction));
        putStat(result, "base_min_time", minTime);
        putStat(result, "base_min_time_index", minTimeIndex);
        putStat(result, "base_min_time_fraction", FORMAT.format(minTimeFraction));
        putStat(result, "base_max_min_flag", maxMinFlag);

        // Trend keys are added only with trendEnabled, and just two of them pass the whitelist:
        // the near and whole absolute average and fraction pairs.
        if (trendEnabled) {
            putStat(result, "trend_near_rise_total_time", nearRiseTotal);
            putStat(result, "trend_near_rise_average_time", FORMAT.format(nearRiseAverage));
            putStat(result, "trend_near_rise_fraction", FORMAT.format(nearRiseFraction));
            putStat(result, "trend_near_rise_count", nearRiseCount);

            putStat(result, "trend_near_drop_total_time", nearDropTotal);
            putStat(result, "trend_near_drop_average_time", FORMAT.format(nearDropAverage));
            putStat(result, "trend_near_drop_fraction", FORMAT.format(nearDropFraction));
            putStat(result, "trend_near_drop_count", nearDropCount);

            putStat(result, "trend_near_change_count", nearChangeCount);
            putStat(result, "trend_near_change_total_time", nearChangeTotal);
            putStat(result, "trend_near_change_average_time", FORMAT.format(nearChangeAverage));
            putStat(result, "trend_near_change_fraction", FORMAT.format(nearChangeFraction));

            putStat(result, "trend_near_change_abs_total_time", nearChangeAbsTotal);
            putStat(result, "trend_near_change_abs_average_time", FORMAT.format(nearChangeAbsAverage));
            putStat(result, "trend_near_change_abs_fraction", FORMAT.format(nearChangeAbsFraction));

            putStat(result, "trend_near_trend_change_count", nearTrendChangeCount);
            putStat(result, "trend_near_average_trend", nearAverageTrend);

            putStat(result, "trend_whole_rise_total_time", wholeRiseTotal);
            putStat(result, "trend_whole_rise_average_time", FORMAT.format(wholeRiseAverage));
            putStat(result, "trend_whole_rise_fraction", FORMAT.format(wholeRiseFraction));
            putStat(result, "trend_whole_rise_count", wholeRiseCount);

            putStat(result, "trend_whole_drop_total_time", wholeDropTotal);
            putStat(result, "trend_whole_drop_average_time", FORMAT.format(wholeDropAverage));
            putStat(result, "trend_whole_drop_fraction", FORMAT.format(wholeDropFraction));
            putStat(result, "trend_whole_drop_count", wholeDropCount);

            putStat(result, "trend_whole_change_count", wholeChangeCount);
            putStat(result, "trend_whole_change_total_time", wholeChangeTotal);
            putStat(result, "trend_whole_change_average_time", FORMAT.format(wholeChangeAverage));
            putStat(result, "trend_whole_change_fraction", FORMAT.format(wholeChangeFraction));

            putStat(result, "trend_whole_change_abs_total_time", wholeChangeAbsTotal);
            putStat(result, "trend_whole_change_abs_average_time", FORMAT.format(wholeChangeAbsAverage));
            putStat(result, "trend_whole_change_abs_fraction", FORMAT.format(wholeChangeAbsFraction));

            putStat(result, "trend_whole_trend_change_count", wholeTrendChangeCount);
            putStat(result, "trend_whole_average_trend", wholeAverageTrend);
        }

        return result;
    }

    /**
     * The "#.##" pattern keeps at most two decimals and drops trailing zeros: 35.0 becomes "35"
     * and 1.057 becomes "1.06".
     */
    public static final DecimalFormat FORMAT = new DecimalFormat("#.##");

    private void putStat(HashMap<String, Object> map, String key, Object value) {
        // Keys outside statKeys are dropped silently, so a new output key must also be added to
        // that list.
        if (statKeys.contains(key)) {
            map.put(prefixKey(key), value);
        }
    }

    private String prefixKey(String key) {
        // For example, "render" and "base_max_time" give "render_base_max_time".
        return type + "_" + key;
    }
}
