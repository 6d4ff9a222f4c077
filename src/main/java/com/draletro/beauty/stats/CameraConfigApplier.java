/*
 * Turns one camera session's settings and the currently selected effects into the static report
 * state held by CameraSettings, then stores the JSON built from that state back on the config. A
 * caller fills a CameraConfig, passes it to applyConfig and reads resultJson afterwards. The call
 * also blanks the config's two pending tags. CameraSettings is reset first, and later setters
 * overwrite earlier ones, so the device-specific block and the final block take precedence over
 * values set from the name map.
 */
package com.draletro.beauty.stats;

import android.text.TextUtils;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.compatibility.DeviceCompat;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.format.TimeFormatter;
import com.lemon.faceu.common.storage.FilterStrengthStore;
import com.lemon.faceu.openglfilter.gpuimage.config.BeautyParams;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterItem;
import com.draletro.beauty.filter.FilterUtils;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.reporting.camera.BeautySettings;
import com.draletro.beauty.reporting.camera.CameraSettings;
import com.draletro.beauty.reporting.camera.ShapeSettings;
import com.lm.camerabase.camera.CameraInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * 相机配置应用器
 */
public class CameraConfigApplier {

    /**
     * Plain mutable holder with public fields. applyConfig reads from it, writes resultJson and
     * overwrites both pending tags with empty strings.
     */
    public static class CameraConfig {
        public boolean enableCache;
        public boolean frontCamera;
        public String pendingFilterTag;
        public String pendingBeautyTag;
        public FilterItem selectedFilter;
        public int mode;
        public int orientationMode;
        public String outputPath;
        public long sessionId;
        public String effectName;
        public boolean enableMirror;
        public BeautyParams beautyParams;
        public CameraInfo sensorInfo;
        public int fallbackOrientation;
        public long durationMs;
        public boolean enableFlip;
        public boolean forceNoMirror;
        public String stickerId;
        public boolean isPreviewOnly;
        public JSONObject resultJson;

        public CameraConfig() {
        }
    }

    /**
     * Order matters here. The lipstick, blush, brow and contour values set from the name map are
     * replaced by id values when the device check further down passes.
     */
    public static void applyConfig(CameraConfig configuration) {
        CameraSettings.reset();
        CameraSettings.setEnableCache(configuration.enableCache);
        CameraSettings.setCamera(configuration.frontCamera ? "front" : "rear");
        CameraSettings.setSessionId(configuration.sessionId);
        CameraSettings.setEffectName(configuration.effectName);
        // Maps a category label to the chosen item's name. Each recognised label feeds exactly one
        // setter, and a key matching none of the labels is ignored.
        Map<String, String> selectedFilters = FilterUtils.collectSelectedNames(null);
        for (String key : selectedFilters.keySet()) {
            if (TextUtils.equals(key, "滤镜")) {
                CameraSettings.setFilterValue(selectedFilters.get(key));
            } else if (TextUtils.equals(key, "美颜")) {
                CameraSettings.setBeautyValue(selectedFilters.get(key));
            } else if (TextUtils.equals(key, "美型")) {
                CameraSettings.setShapeValue(selectedFilters.get(key));
            } else if (TextUtils.equals(key, "口红")) {
                CameraSettings.setLipstick(selectedFilters.get(key));
            } else if (TextUtils.equals(key, "修容")) {
                CameraSettings.setContour(selectedFilters.get(key));
            } else if (TextUtils.equals(key, "腮红")) {
                CameraSettings.setBlush(selectedFilters.get(key));
            } else if (TextUtils.equals(key, "眉毛")) {
                CameraSettings.setBrow(selectedFilters.get(key));
            } else if (TextUtils.equals(key, "风格")) {
                CameraSettings.setStyle(selectedFilters.get(key));
            } else if (TextUtils.equals(key, "美白")) {
                CameraSettings.setWhitening(selectedFilters.get(key));
            }
        }
        CameraSettings.setEnableMirror(configuration.enableMirror);
        // The pending tags are handed to the beauty and shape singletons and then blanked on the
        // config. A second applyConfig with the same object therefore passes empty strings instead
        // of repeating the tags.
        BeautySettings.getInstance().pendingTag = configuration.pendingFilterTag;
        ShapeSettings.getInstance().pendingTag = configuration.pendingBeautyTag;
        configuration.pendingBeautyTag = "";
        configuration.pendingFilterTag = "";
        // The record id joins the user id and the current time in milliseconds. For example, user
        // 42 at 123456 ms gives "42_123456".
        CameraSettings.setRecordId(DeviceCompat.getUserId() + "_" + System.currentTimeMillis());

        String filterId = FilterUtils.getSelectedIdByType(5);
        String filterVersion = FilterUtils.getSelectedVersionByType(5);
        // The stored strength is scaled by 0.01, so a stored 80 becomes 0.8.
        double filterStrength = FilterStrengthStore.getInstance().get(filterId, 5) * 0.01;
        String beautyId = FilterUtils.getSelectedIdByType(3);
        String beautyVersion = FilterUtils.getSelectedVersionByType(3);
        String stickerId = FilterUtils.getSelectedIdByType(4);
        String stickerVersion = FilterUtils.getSelectedVersionByType(4);
        // The type-4 id is parsed as a long. A null, empty or non-numeric id makes parseLong
        // throw, and the camera info is set to null instead.
        try {
            CameraSettings.setCameraInfo(TimeFormatter.fromId(Long.parseLong(stickerId)));
        } catch (Exception e) {
            CameraSettings.setCameraInfo((TimeFormatter.Entry) null);
        }

        // Only when the device id equals this fixed value are the ids of types 6 to 12 recorded.
        // This block runs after the name map, so its lipstick, blush, brow and contour values
        // replace the names set earlier.
        if (DeviceInfo.getDeviceId() == -413L) {
            String lipstickId = FilterUtils.getSelectedIdByType(6);
            String blushId = FilterUtils.getSelectedIdByType(7);
            String browId = FilterUtils.getSelectedIdByType(8);
            String extra1 = FilterUtils.getSelectedIdByType(9);
            String extra2 = FilterUtils.getSelectedIdByType(10);
            String extra3 = FilterUtils.getSelectedIdByType(11);
            String extra4 = FilterUtils.getSelectedIdByType(12);
            String contourId = FilterUtils.getSelectedIdByType(9);
            CameraSettings.setLipstick(lipstickId);
            CameraSettings.setBlush(blushId);
            CameraSettings.setBrow(browId);
            CameraSettings.setExtra1(extra1);
            CameraSettings.setExtra2(extra2);
            CameraSettings.setExtra3(extra3);
            CameraSettings.setExtra4(extra4);
            CameraSettings.setContour(contourId);
        }

        CameraSettings.setBeautyCountFirst(FilterUtils.beautyCountFirst);
        CameraSettings.setBeautyCountSecond(FilterUtils.beautyCountSecond);
        CameraSettings.setFilterId(filterId);
        CameraSettings.setFilterStrength(filterStrength);
        CameraSettings.setFilterVersion(filterVersion);
        CameraSettings.setBeautyId(beautyId);
        CameraSettings.setBeautyVersion(beautyVersion);
        CameraSettings.setStickerId(stickerId);
        CameraSettings.setStickerRef(stickerId);
        CameraSettings.setStickerVersion(stickerVersion);

        // Orientation mode 1 takes the direction from the sensor info, and falls back to 1 when no
        // sensor info is set. Every other mode uses fallbackOrientation.
        if (configuration.orientationMode == 1) {
            CameraSettings.setOrientation(configuration.sensorInfo == null ? 1 : configuration.sensorInfo.getDirection());
        } else {
            CameraSettings.setOrientation(configuration.fallbackOrientation);
        }

        CameraSettings.getRecordConfig().outputPath = configuration.outputPath;
        // Integer division truncates to whole seconds, so 2500 ms is stored as 2.
        CameraSettings.getRecordConfig().duration = configuration.durationMs / 1000L;

        // The stored compat mode (default 2) is adjusted by the current SDK selection. Mode 1
        // drops to 0 when the selection is 0 or below, and mode 2 drops to 1 when the selection is
        // 2. For example, stored 2 with selection 2 gives "1", and stored 1 with selection -1
        // gives "0". The two checks cannot chain, because the second one only matches 2.
        int compatMode = AppContext.getInstance().getSettings().getInt(20171, 2);
        int sdkSelection = CompatConfig.current.value;

        if (sdkSelection <= 0 && compatMode == 1) {
            compatMode = 0;
        }

        if (compatMode == 2 && sdkSelection == 2) {
            compatMode = 1;
        }

        CameraSettings.getCaptureConfig().compatMode = String.valueOf(compatMode);

        int noMirrorMode = AppContext.getInstance().getSettings().getInt(20190, 0);
        // forceNoMirror overrides whatever value is stored with 0.
        if (configuration.forceNoMirror) {
            noMirrorMode = 0;
        }
        CameraSettings.getCaptureConfig().noMirrorMode = String.valueOf(noMirrorMode);

        if (configuration.selectedFilter != null) {
            // Looks up the stored filter record by the filter id.
            CameraSettings.setFilterData(AppContext.getInstance().getFilterStorage().getById(StringUtils.parseLong(configuration.selectedFilter.getId(), -1)));
        } else {
            CameraSettings.setFilterData(null);
        }
        // The beauty level is the params level divided by 100 as a float, so 65 gives 0.65. With
        // no params, the level is 0.
        CameraSettings.setBeautyLevel(configuration.beautyParams == null ? 0.0f : configuration.beautyParams.getLevel() / 100.0f);
        CameraSettings.setStickerIdMain(configuration.stickerId);
        CameraSettings.setMode(configuration.mode);
        CameraSettings.setEnableFlip(configuration.enableFlip);
        // Built only after every setter above has run, and the orientation mode is passed to the
        // builder again.
        configuration.resultJson = CameraSettings.buildResultJson(configuration.orientationMode);
    }

}
