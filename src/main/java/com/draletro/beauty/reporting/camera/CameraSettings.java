/*
 * Holds the camera settings of one capture in class-wide static fields, so a process has a single
 * snapshot that any caller fills through the setters. buildResultJson() turns the fields into one
 * flat JSONObject. Two nested objects, "sticker_info" and "filter_data", are added when their
 * records are set. reset() sets every field back to zero, false or null and swaps in fresh
 * RecordConfig and CaptureConfig objects, so it belongs before a new capture is described. The
 * build also reads pending tags from BeautySettings and ShapeSettings, which this class never sets
 * or clears.
 */
package com.draletro.beauty.reporting.camera;

import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.format.TimeFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshot of the camera's settings for one capture (the current selections, ids, versions and
 * capture options), built into the JSON that goes with the capture's report. reset() starts a new
 * snapshot.
 */
public class CameraSettings {

    /**
     * Filled in place through getRecordConfig(). outputPath and duration are written to
     * "output_path" and "duration" as stored, with no unit conversion of the long.
     */
    public static class RecordConfig {
        public String outputPath;
        /** Seconds. */
        public long duration;
    }

    /**
     * Filled in place through getCaptureConfig(). Both strings become "compat_mode" and
     * "no_mirror_mode", and a null one leaves its key out.
     */
    public static class CaptureConfig {
        public String compatMode;
        public String noMirrorMode;
    }

    /**
     * Each field feeds exactly one key of the built JSON. Numbers and booleans are always written,
     * even at zero or false, while strings and records appear only when non-null.
     */
    private static boolean enableCache;
    private static String camera;
    private static long sessionId;
    private static String effectName;
    private static String filterValue;
    private static String beautyValue;
    private static String shapeValue;
    private static String lipstick;
    private static String contour;
    private static String blush;
    private static String brow;
    private static String style;
    private static String whitening;
    private static boolean enableMirror;
    private static String recordId;
    private static TimeFormatter.Entry cameraInfo;
    private static String extra1;
    private static String extra2;
    private static String extra3;
    private static String extra4;
    private static int beautyCountFirst;
    private static int beautyCountSecond;
    private static String filterId;
    private static double filterStrength;
    private static String filterVersion;
    private static String beautyId;
    private static String beautyVersion;
    private static String stickerId;
    private static String stickerRef;
    private static String stickerVersion;
    private static int orientation;
    /**
     * reset() replaces this object rather than clearing it. A reference taken from
     * getRecordConfig() before a reset no longer reaches the snapshot afterwards, so callers
     * should fetch it again after each reset().
     */
    private static RecordConfig recordConfig = new RecordConfig();
    private static CaptureConfig captureConfig = new CaptureConfig();
    private static EffectInfo filterData;
    private static float beautyLevel;
    private static String stickerIdMain;
    private static int mode;
    private static boolean enableFlip;

    /**
     * Locks the class like buildResultJson(), so a build never runs between two of these
     * assignments and never sees a half-cleared snapshot.
     */
    public static synchronized void reset() {
        enableCache = false;
        camera = null;
        sessionId = 0;
        effectName = null;
        filterValue = null;
        beautyValue = null;
        shapeValue = null;
        lipstick = null;
        contour = null;
        blush = null;
        brow = null;
        style = null;
        whitening = null;
        enableMirror = false;
        recordId = null;
        cameraInfo = null;
        extra1 = null;
        extra2 = null;
        extra3 = null;
        extra4 = null;
        beautyCountFirst = 0;
        beautyCountSecond = 0;
        filterId = null;
        filterStrength = 0;
        filterVersion = null;
        beautyId = null;
        beautyVersion = null;
        stickerId = null;
        stickerRef = null;
        stickerVersion = null;
        orientation = 0;
        recordConfig = new RecordConfig();
        captureConfig = new CaptureConfig();
        filterData = null;
        beautyLevel = 0;
        stickerIdMain = null;
        mode = 0;
        enableFlip = false;
    }

    /**
     * The setters store values as given, without checks or locking. A null string just drops its
     * key from the next build.
     */
    public static void setEnableCache(boolean value) {
        enableCache = value;
    }

    public static void setCamera(String value) {
        camera = value;
    }

    public static void setSessionId(long value) {
        sessionId = value;
    }

    public static void setEffectName(String value) {
        effectName = value;
    }

    public static void setFilterValue(String value) {
        filterValue = value;
    }

    public static void setBeautyValue(String value) {
        beautyValue = value;
    }

    public static void setShapeValue(String value) {
        shapeValue = value;
    }

    public static void setLipstick(String value) {
        lipstick = value;
    }

    public static void setContour(String value) {
        contour = value;
    }

    public static void setBlush(String value) {
        blush = value;
    }

    public static void setBrow(String value) {
        brow = value;
    }

    public static void setStyle(String value) {
        style = value;
    }

    public static void setWhitening(String value) {
        whitening = value;
    }

    public static void setEnableMirror(boolean value) {
        enableMirror = value;
    }

    public static void setRecordId(String value) {
        recordId = value;
    }

    /** The sticker's effect record; null when unknown. */
    public static void setCameraInfo(TimeFormatter.Entry value) {
        // Only the reference is kept. toJson() runs at build time, so the "sticker_info" written
        // reflects the entry's state when the JSON is built.
        cameraInfo = value;
    }

    public static void setExtra1(String value) {
        extra1 = value;
    }

    public static void setExtra2(String value) {
        extra2 = value;
    }

    public static void setExtra3(String value) {
        extra3 = value;
    }

    public static void setExtra4(String value) {
        extra4 = value;
    }

    public static void setBeautyCountFirst(int value) {
        beautyCountFirst = value;
    }

    public static void setBeautyCountSecond(int value) {
        beautyCountSecond = value;
    }

    public static void setFilterId(String value) {
        filterId = value;
    }

    /**
     * A NaN or infinite value makes the build throw at "filter_strength", so that key and every
     * later key are missing from the result.
     */
    public static void setFilterStrength(double value) {
        filterStrength = value;
    }

    public static void setFilterVersion(String value) {
        filterVersion = value;
    }

    public static void setBeautyId(String value) {
        beautyId = value;
    }

    public static void setBeautyVersion(String value) {
        beautyVersion = value;
    }

    public static void setStickerId(String value) {
        stickerId = value;
    }

    public static void setStickerRef(String value) {
        stickerRef = value;
    }

    public static void setStickerVersion(String value) {
        stickerVersion = value;
    }

    public static void setOrientation(int value) {
        orientation = value;
    }

    /**
     * Returns the live object. Callers set outputPath and duration on it directly, and there is no
     * setter for the whole config.
     */
    public static RecordConfig getRecordConfig() {
        return recordConfig;
    }

    public static CaptureConfig getCaptureConfig() {
        return captureConfig;
    }

    /** The selected filter's stored record, or null. */
    public static void setFilterData(EffectInfo value) {
        // The id, name and version are read from this record at build time, not when it is set.
        filterData = value;
    }

    /**
     * Widened to double at build. NaN or infinite stops the build at "beauty_level", just like
     * filterStrength.
     */
    public static void setBeautyLevel(float value) {
        beautyLevel = value;
    }

    public static void setStickerIdMain(String value) {
        stickerIdMain = value;
    }

    public static void setMode(int value) {
        mode = value;
    }

    public static void setEnableFlip(boolean value) {
        enableFlip = value;
    }

    /**
     * The snapshot as JSON; orientationMode says how "orientation" was found (1: from the camera
     * sensor, else the caller's value). Unset texts are left out.
     */
    public static synchronized JSONObject buildResultJson(int orientationMode) {
        // org.json's put with a null value removes the key, so unset strings never appear. After
        // reset(), buildResultJson(1) still yields "enable_cache":false, "session_id":0 and
        // "orientation_mode":1, but there is no "camera" key.
        JSONObject json = new JSONObject();
        try {
            json.put("enable_cache", enableCache);
            json.put("camera", camera);
            json.put("session_id", sessionId);
            json.put("effect_name", effectName);
            json.put("filter", filterValue);
            json.put("beauty", beautyValue);
            json.put("shape", shapeValue);
            json.put("lipstick", lipstick);
            json.put("contour", contour);
            json.put("blush", blush);
            json.put("brow", brow);
            json.put("style", style);
            json.put("whitening", whitening);
            json.put("enable_mirror", enableMirror);
            json.put("record_id", recordId);
            // Without an entry there is no "sticker_info" key at all, rather than an empty object.
            if (cameraInfo != null) {
                json.put("sticker_info", cameraInfo.toJson());
            }
            json.put("extra1", extra1);
            json.put("extra2", extra2);
            json.put("extra3", extra3);
            json.put("extra4", extra4);
            json.put("beauty_count_first", beautyCountFirst);
            json.put("beauty_count_second", beautyCountSecond);
            json.put("filter_id", filterId);
            json.put("filter_strength", filterStrength);
            json.put("filter_version", filterVersion);
            json.put("beauty_id", beautyId);
            json.put("beauty_version", beautyVersion);
            json.put("sticker_id", stickerId);
            json.put("sticker_ref", stickerRef);
            json.put("sticker_version", stickerVersion);
            // orientation_mode comes from the argument and is not stored. Two builds with
            // different modes therefore differ only in this key.
            json.put("orientation_mode", orientationMode);
            json.put("orientation", orientation);
            json.put("output_path", recordConfig.outputPath);
            json.put("duration", recordConfig.duration);
            json.put("compat_mode", captureConfig.compatMode);
            json.put("no_mirror_mode", captureConfig.noMirrorMode);
            // Nests the filter record as {"id","name","version"}. Any of its getters returning
            // null simply omits that inner key.
            if (filterData != null) {
                JSONObject filter = new JSONObject();
                filter.put("id", filterData.getEffectId());
                filter.put("name", filterData.getName());
                filter.put("version", filterData.getVersion());
                json.put("filter_data", filter);
            }
            // The cast selects put(String, double), which rejects NaN and infinite values and
            // throws JSONException.
            json.put("beauty_level", (double) beautyLevel);
            json.put("sticker_id_main", stickerIdMain);
            json.put("mode", mode);
            json.put("enable_flip", enableFlip);
            // The tags are read as they stand right now. Neither this build nor reset() clears
            // them, so a tag stays in every snapshot until its holder's pendingTag changes.
            json.put("beauty_tag", BeautySettings.getInstance().pendingTag);
            json.put("shape_tag", ShapeSettings.getInstance().pendingTag);
        } catch (JSONException e) {
            // Only a NaN strength can fail; the keys before it are kept.
        }
        // On a JSONException the partly filled object is still returned, never null, holding every
        // key written before the failure.
        return json;
    }
}
