package com.draletro.beauty.decorate;

import com.draletro.beauty.stats.EventReporter;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Report events of the decorate page.
 */
public class ReportHelper {

    /** Which music went with a saved video, and whether a filter was on. */
    public static void reportMusicInfo(boolean hasFilter, String musicName) {
        Map<String, String> params = new HashMap<>();
        // No music is sent as "none".
        params.put("music", StringUtils.isEmpty(musicName) ? "none" : musicName);
        params.put("has_filter", hasFilter ? "true" : "false");
        EventReporter.report("decorate_music_info", params);
    }

    /** The video a decorate page was opened with: length, size and how the phone was held. */
    public static void reportVideoDecorate(int reportType, int phoneDirection, String reportTag, String videoPath) {
        Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(reportType));
        params.put("direction", String.valueOf(phoneDirection));
        params.put("tag", StringUtils.nullToEmpty(reportTag));
        // File.length() is 0 for an absent file. The size is in whole KB, rounded down: 1500 bytes
        // gives 1.
        long size = StringUtils.isEmpty(videoPath) ? 0 : new File(videoPath).length();
        params.put("size_kb", String.valueOf(size / 1024));
        // An empty path reports 0 without probing the file.
        params.put("duration_ms", String.valueOf(StringUtils.isEmpty(videoPath) ? 0 : IOUtil.getVideoDuration(videoPath)));
        EventReporter.report("enter_video_decorate", params);
    }
}
