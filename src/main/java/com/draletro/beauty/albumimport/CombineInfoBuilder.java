/*
 * Builds a CombineInfo that describes the face-filter chain and the effect to use when compositing
 * an image. buildCombineInfo walks a SparseArray of CameraParams in ascending key order and turns
 * enabled entries into filters, placing each in a numbered slot of one PersonFaceData. It inserts
 * the effect, a sticker, exactly once, at a point chosen by key order. Most filters are loaded
 * from a directory whose "params" JSON has type "pi2", with shader-based filters as fallbacks.
 * Strength values come from the filter manager's strength manager, which is also handed whichever
 * filter matches its last-updated sub-type. The effect path reads the stored effect, picks a
 * loader by its detected type and copies face count, name, readiness and transition data into the
 * CombineInfo.
 */
package com.draletro.beauty.albumimport;

import android.support.v4.util.Pair;
import android.util.SparseArray;

import com.draletro.beauty.basic.filter.style.FilterManager;

import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.format.TimeFormatter;
import com.lemon.faceu.common.effect.EffectStorage;
import com.lemon.faceu.openglfilter.gpuimage.beauty.BeautyFilter;
import com.lemon.faceu.openglfilter.gpuimage.multiface.CloneFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.multiface.CloneFaceTips;
import com.lemon.faceu.openglfilter.gpuimage.multiface.FilterConfig;
import com.lemon.faceu.openglfilter.gpuimage.multiface.TipsBase;
import com.lemon.faceu.openglfilter.gpuimage.multiface.TwoPeopleSwitchTips;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.BeautyParams;
import com.lemon.faceu.openglfilter.gpuimage.config.CompositeFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterConfigParser;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterItem;
import com.lemon.faceu.openglfilter.gpuimage.config.SpecialFilter;
import com.lemon.faceu.openglfilter.gpuimage.envfilter.EnvFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.FaceGroupFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.FaceModelLoader;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2;
import com.lemon.faceu.openglfilter.gpuimage.group.PersonFaceData;
import com.lemon.faceu.openglfilter.gpuimage.layout.LayoutConfig;
import com.lemon.faceu.openglfilter.gpuimage.layout.LayoutFilter;
import com.lemon.faceu.openglfilter.gpuimage.params.ParamsConfig;
import com.lemon.faceu.openglfilter.gpuimage.params.ParamsFilter;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilter;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilterConfig;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.SegmentFilterGroup;
import com.lemon.faceu.plugin.camera.fpsreport.FpsReporter;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.plugin.camera.misc.ExtendedCameraParams;
import com.lemon.faceu.plugin.camera.misc.GroupManager;
import com.lemon.faceu.plugin.camera.misc.MixCameraParams;
import com.lemon.faceu.sdk.utils.FileDeleter;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 合成信息构建器。
 */

public class CombineInfoBuilder {
    /**
     * Shared with the caller; it supplies strengths, deform values and preview mode, and receives
     * the deform, effect and strength-target filters built here.
     */
    private FilterManager filterManager;
    /**
     * When true, the deform filter's scene is set to "album".
     */
    private boolean isAlbum;
    /**
     * Created lazily on the first build at level 5, then reused in slot 1 by every later build on
     * this instance.
     */
    private BeautyParams basicFilter;

    public CombineInfoBuilder(FilterManager filterManager, boolean isAlbum) {
        this.filterManager = filterManager;
        this.isAlbum = isAlbum;
    }

    /**
     * Delegates to the protected buildCombineInfo so that subclasses can replace the whole build.
     */
    public CombineInfo build(SparseArray<CameraParams> cameraParamsList, long effectId) {
        return buildCombineInfo(cameraParamsList, effectId);
    }

    /**
     * 构建合成所需的额外信息。
     *
     * @param cameraParamsList 合成中的filter列表
     * @param effectId         合成中的道具
     * @return 合成时需要的信息
     */
    protected CombineInfo buildCombineInfo(SparseArray<CameraParams> cameraParamsList, long effectId) {
        // Clears the reporter before this build records its smooth, reshape, makeup and sticker
        // stage ids.
        FpsReporter.getInstance().reset();

        CombineInfo combineInfo = new CombineInfo();
        boolean isEffectLoaded = false;
        PersonFaceData faceFilterGroup = new PersonFaceData();

        SparseArray<CameraParams> map = new SparseArray<CameraParams>(cameraParamsList.size());
        int count = cameraParamsList.size();
        CameraParams params;
        boolean tryLoadEffect;

        if (basicFilter == null) {
            basicFilter = new BeautyParams();
            basicFilter.setLevel(5);
        }

        faceFilterGroup.addFilter(1, basicFilter);

        // SparseArray iterates keys in ascending order, so the slot search below follows render
        // order.
        for (int idx = 0; idx < count; ++idx) {
            params = cameraParamsList.valueAt(idx);
            // The sticker goes in just before the first entry whose key exceeds the render order
            // for 15, or before the last entry if none does. For example, with keys 2, 5 and 20
            // and a threshold of 10, it is added at key 20. With keys 2 and 5 only, it is added at
            // key 5, before that entry's own filter.
            tryLoadEffect = !isEffectLoaded && (cameraParamsList.keyAt(idx) > QENDebugInfo.getRenderOrder(15)
                    || idx == count - 1);
            // This is evaluated before the current entry is processed, so a category 3 entry at or
            // after this point is not yet in slot 10 when addSticker calls applyFilterFlag.
            if (tryLoadEffect) {
                isEffectLoaded = true;

                addSticker(effectId, combineInfo, faceFilterGroup);
            }

            // Null or disabled entries add nothing, but the sticker check above has already run
            // for them.
            if (params != null) {
                if (params.enabled) {
                    switch (params.category) {
                        case 1:
                            // Sub-type 3 goes to slot 4. The beauty filter is only logged and
                            // reported here, so the stage id is recorded even when no filter was
                            // built.
                            if (params.subType == 3) {
                                faceFilterGroup.addFilter(4, createBeautyFilter(params));
                                Logger.i("CombineInfoBuilder", "use beauty " + params.filterId);
                                FpsReporter.getInstance().recordStageTime("smooth_id", params.filterId);
                            } else if (params.subType == 13) {
                                // Keyed filters exist only when the directory holds a pi2 config,
                                // so a missing or invalid directory silently skips slot 20.
                                BaseFaceFilter filter = createKeyedFilter(params, "Internal_Complexion");
                                if (filter != null) {
                                    faceFilterGroup.addFilter(20, filter);
                                }
                            } else if (params.subType == 14) {
                                BaseFaceFilter legDistortionFilter = createLegDistortionFilter(params);
                                if (legDistortionFilter != null) {
                                    faceFilterGroup.addFilter(21, legDistortionFilter);
                                }
                            } else if (params.subType == 4) {
                                BaseFaceFilter distortionFilter = createDeformFilter(params);
                                if (distortionFilter != null) {
                                    faceFilterGroup.addFilter(8, distortionFilter);
                                    FpsReporter.getInstance().recordStageTime("reshape_id", params.filterId);
                                    Logger.i("CombineInfoBuilder", "use distortion " + params.filterId);
                                }
                            } else if (params.subType == 18) {
                                // Failures are logged, and the remaining entries are still built.
                                try {
                                    faceFilterGroup.addFilter(22, createWhiteningFilter(params));
                                } catch (Exception e) {
                                    Logger.e("CombineInfoBuilder", "parse new filter error", e);
                                }
                            }
                            break;
                        case 2:
                            switch (params.subType) {
                                // Makeup sub-types 6 to 9 map to slots 13 to 16. A stage id is
                                // recorded only when the filter was actually built.
                                case 6: {
                                    BaseFaceFilter filter = createKeyedFilter(params, "Internal_Lips");
                                    if (filter != null) {
                                        faceFilterGroup.addFilter(13, filter);
                                        FpsReporter.getInstance().recordStageTime("lipstick_id", params.filterId);
                                    }
                                    break;
                                }
                                case 7: {
                                    BaseFaceFilter filter = createKeyedFilter(params, "Internal_Blusher");
                                    if (filter != null) {
                                        faceFilterGroup.addFilter(14, filter);
                                        FpsReporter.getInstance().recordStageTime("blusher_id", params.filterId);
                                    }
                                    break;
                                }
                                case 8: {
                                    map.put(15, params);
                                    BaseFaceFilter filter = createKeyedFilter(params, "Internal_Brow");
                                    if (filter != null) {
                                        faceFilterGroup.addFilter(15, filter);
                                        FpsReporter.getInstance().recordStageTime("eyebrow_id", params.filterId);
                                    }
                                    break;
                                }
                                case 9: {
                                    BaseFaceFilter filter = createKeyedFilter(params, "Internal_Features");
                                    if (filter != null) {
                                        faceFilterGroup.addFilter(16, filter);
                                        FpsReporter.getInstance().recordStageTime("facial_id", params.filterId);
                                    }
                                    break;
                                }
                                default:
                                    map.put(8, params);
                                    break;
                            }
                            break;
                        case 3:
                            // createFilter may throw on JSON or I/O errors; catching here keeps
                            // one bad colour filter from aborting the whole build.
                            try {
                                faceFilterGroup.addFilter(10, createFilter(params));
                                Logger.i("CombineInfoBuilder", "use filter " + params.filterId);
                            } catch (Exception e) {
                                Logger.e("CombineInfoBuilder", "parse new filter error", e);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Any non-empty list triggers the sticker at its last index at the latest, so this runs
        // only when the list is empty.
        if (!isEffectLoaded) {
            addSticker(effectId, combineInfo, faceFilterGroup);
        }

        // Adds a background filter in slot 9 whose value comes from the compatibility config.
        if (CompatConfig.backgroundCompat.enabled) {
            SpecialFilter filter = new SpecialFilter();
            filter.setEnabled(CompatConfig.backgroundCompat.enabled);
            filter.setValue(CompatConfig.backgroundCompat.value);
            faceFilterGroup.addFilter(9, filter);
        }

        // Slot 3 holds the sticker; the filter manager only tracks the strength targets and draws
        // nothing, so it is not added to the chain.
        combineInfo.faceFilterGroup = faceFilterGroup;
        Logger.d("CombineInfoBuilder", "updatefilter filter count: " + faceFilterGroup.getFilterCount());

        // This runs only when faceCount is still 0 after the effect was loaded, account setting
        // 20190 is 1, and the feature compatibility flag is off. The count then becomes 5.
        if (combineInfo.faceCount == 0 && AppContext.getInstance().getAccount().getSettings().getInt(20190, 0) == 1 && !isFeatureEnabled()) {
            combineInfo.faceCount = 5;
        }

        return combineInfo;
    }

    /**
     * loadSticker always writes the effect fields into combineInfo, even when it yields no filter.
     * Only a non-null filter is added to slot 3.
     */
    private void addSticker(long effectId, CombineInfo combineInfo, PersonFaceData faceFilterGroup) {
        /*添加道具*/
        Pair<BaseFaceFilter, Boolean> res = loadSticker(effectId, combineInfo);
        if (res.first != null) {
            faceFilterGroup.addFilter(3, res.first);
            FpsReporter.getInstance().recordStageTime("sticker_id", -413L);
            // This only reaches a slot-10 filter that was added earlier in the loop.
            applyFilterFlag(faceFilterGroup);
        }
    }

    private boolean isFeatureEnabled() {
        return CompatConfig.featureCompat.enabled;
    }

    /**
     * Tries three sources in order and never returns null: a pi2 group (keyed "Internal_Filter",
     * level 5), then a three-pass BeautyFilter for MixCameraParams, then an EnvFilter built from
     * the shader fields. Strength is then applied to whichever filter was made.
     */
    private BaseFaceFilter createFilter(CameraParams params) throws JSONException, IOException {
        BaseFaceFilter filter = null;
        FilterItem paramsFilter = null;

        filter = loadPiFilter(params);
        if (filter != null) {
            PiFilter piFilter = ((SegmentFilterGroup) filter).getPiFilter();
            paramsFilter = piFilter;
            piFilter.setKey("Internal_Filter");
            piFilter.setLevel(5);
        }

        if (filter == null && params instanceof MixCameraParams) {
            // A "mix" filter draws in three passes: horizontal blur, vertical blur, then the mix.
            MixCameraParams mix = (MixCameraParams) params;
            BeautyFilter mixFilter = new BeautyFilter(params.filterId, params.type, mix.mixVertexShader,
                    mix.mixFragmentShader, mix.horizontalVertexShader, mix.horizontalFragmentShader,
                    mix.verticalVertexShader, mix.verticalFragmentShader);
            paramsFilter = mixFilter;
            mixFilter.mType = params.category;
            filter = mixFilter;
        }

        if (filter == null) {
            EnvFilter envFilter = new EnvFilter(params.filterId, params.type, params.dirPath, params.vertexShader,
                    params.fragmentShader, params.resUrls);
            paramsFilter = envFilter;
            envFilter.mType = params.category;
            filter = envFilter;
        }

        updateEffectStrength(paramsFilter, params);
        return filter;
    }

    /**
     * Returns a group only when dirPath/params exists and its JSON "type" is exactly "pi2". Every
     * other case returns null. A missing file is logged differently depending on whether the
     * directory itself exists, and any exception is logged rather than thrown.
     */
    private SegmentFilterGroup loadPiFilter(CameraParams params) {
        try {

            String dir = params.dirPath;
            File paramFile = new File(dir, "params");
            if (paramFile.exists()) {
                String json = FileDeleter.readText(new FileInputStream(paramFile), true);
                String type = new JSONObject(json).optString("type");
                if ("pi2".equals(type)) {
                    PiFilterConfig config = FilterConfigParser.loadPiFilterConfig(dir);
                    return new SegmentFilterGroup(params.filterId, params.type, AppContext
                            .getInstance().getContext().getAssets(), dir, config);
                }
            } else {
                if (new File(dir).exists()) {
                    Logger.e("CombineInfoBuilder", "filter id:" + params.filterId + ", params.txt not exists...");
                } else {
                    Logger.e("CombineInfoBuilder", "filter id:" + params.filterId + ", directory:" + dir + " is empty");
                }
            }

        } catch (Exception e) {
            Logger.e("CombineInfoBuilder", "parse data in data2PiFilter failed, errMsg: " + e.getMessage());
        }

        return null;
    }

    /**
     * Tries a pi2 group keyed "Internal_Beauty" at level 3 first. Otherwise only
     * ExtendedCameraParams produce a BeautyFilter: custom params use the six given levels, and the
     * rest use defaults. Any other params return null, and updateEffectStrength then does nothing.
     */
    private BaseFaceFilter createBeautyFilter(CameraParams params) {
        BaseFaceFilter smoothFilter = null;
        FilterItem paramsFilter = null;

        smoothFilter = loadPiFilter(params);
        if (smoothFilter != null) {
            PiFilter piFilter = ((SegmentFilterGroup) smoothFilter).getPiFilter();
            paramsFilter = piFilter;
            piFilter.setKey("Internal_Beauty");
            piFilter.setLevel(3);
        } else {
            if (params instanceof ExtendedCameraParams) {
                BeautyFilter beautyFilter;
                ExtendedCameraParams exTendedParam = (ExtendedCameraParams) params;
                if (exTendedParam.hasCustomParams()) {
                    beautyFilter = new BeautyFilter(params.filterId, params.type,
                            exTendedParam.smoothLevel, exTendedParam.smoothRadius,
                            exTendedParam.whiteLevel, exTendedParam.sharpenLevel,
                            exTendedParam.brightLevel, exTendedParam.contrastLevel);
                    paramsFilter = beautyFilter;
                } else {
                    beautyFilter = new BeautyFilter(params.filterId, params.type);
                    paramsFilter = beautyFilter;
                }
                beautyFilter.setLevel(3);
                beautyFilter.mType = params.category;
                smoothFilter = beautyFilter;
            }
        }

        updateEffectStrength(paramsFilter, params);
        return smoothFilter;
    }

    /**
     * Works only with a pi2 group. The filter becomes the strength target when its sub-type
     * matches the manager's last update, and its strength is then read by id and type.
     */
    protected BaseFaceFilter createKeyedFilter(CameraParams params, String key) {
        BaseFaceFilter filter = null;

        filter = loadPiFilter(params);
        if (filter != null) {
            PiFilter paramsFilter = ((SegmentFilterGroup) filter).getPiFilter();
            paramsFilter.setKey(key);
            if (params.subType == filterManager.getStrengthManager().getLastUpdate()) {
                filterManager.getStrengthManager().setFilter(paramsFilter);
            }
            paramsFilter.setStrength(filterManager.getStrengthManager().get(paramsFilter.getId(), paramsFilter.getType()));
        }

        return filter;
    }

    /**
     * Same flow as createKeyedFilter, with a fixed key.
     */
    protected BaseFaceFilter createLegDistortionFilter(CameraParams params) {
        BaseFaceFilter filter = null;

        filter = loadPiFilter(params);
        if (filter != null) {
            PiFilter paramsFilter = ((SegmentFilterGroup) filter).getPiFilter();
            paramsFilter.setKey("Internal_LegDistortion");
            if (params.subType == filterManager.getStrengthManager().getLastUpdate()) {
                filterManager.getStrengthManager().setFilter(paramsFilter);
            }
            paramsFilter.setStrength(filterManager.getStrengthManager().get(paramsFilter.getId(), paramsFilter.getType()));
        }

        return filter;
    }

    /**
     * The deform parameters are looked up by filter id; the filter manager makes an entry (all
     * parts at 0) for an id it has not seen.
     */
    private BaseFaceFilter createDeformFilter(CameraParams params) {
        SegmentFilterGroup filter = null;

        filter = loadPiFilter(params);
        if (filter != null) {
            TimeFormatter.DeformParams reshapeFilter;
            PiFilter paramsFilter;

            // The manager fills in zero values for an id it has not seen, so reshapeFilter is
            // never looked up missing here.
            reshapeFilter = filterManager.getDeformParams(params.filterId);
            paramsFilter = (filter).getPiFilter();

            if (isAlbum) {
                paramsFilter.setScene("album");
            }

            // Copies all fourteen deform values into the filter, each under its own key.
            paramsFilter.putPercentage("Internal_Deform_Eye", reshapeFilter.eye);
            paramsFilter.putPercentage("Internal_Deform_Face", reshapeFilter.face);
            paramsFilter.putPercentage("Internal_Deform_Chin", reshapeFilter.chin);
            paramsFilter.putPercentage("Internal_Deform_Nose", reshapeFilter.nose);
            paramsFilter.putPercentage("Internal_Deform_Forehead", reshapeFilter.forehead);
            paramsFilter.putPercentage("Internal_Deform_CutFace", reshapeFilter.cutFace);
            paramsFilter.putPercentage("Internal_Deform_SmallFace", reshapeFilter.smallFace);
            paramsFilter.putPercentage("Internal_Deform_MovNose", reshapeFilter.movNose);
            paramsFilter.putPercentage("Internal_Deform_ZoomMouth", reshapeFilter.zoomMouth);
            paramsFilter.putPercentage("Internal_Deform_CornerEye", reshapeFilter.cornerEye);
            paramsFilter.putPercentage("Internal_Deform_MouthCorner", reshapeFilter.mouthCorner);
            paramsFilter.putPercentage("Internal_Deform_Zoom_Cheekbone", reshapeFilter.zoomCheekbone);
            paramsFilter.putPercentage("Internal_Deform_Zoom_Jawbone", reshapeFilter.zoomJawbone);
            paramsFilter.putPercentage("Internal_Deform_MovMouth", reshapeFilter.movMouth);

            // Maps numeric labels to the same fourteen keys. The label order differs from the
            // percentage order above, so match entries by key rather than by position.
            paramsFilter.putLabel(90001, "Internal_Deform_Face");
            paramsFilter.putLabel(90002, "Internal_Deform_CutFace");
            paramsFilter.putLabel(90003, "Internal_Deform_SmallFace");
            paramsFilter.putLabel(90004, "Internal_Deform_Eye");
            paramsFilter.putLabel(90005, "Internal_Deform_Nose");
            paramsFilter.putLabel(90006, "Internal_Deform_Chin");
            paramsFilter.putLabel(90007, "Internal_Deform_Forehead");
            paramsFilter.putLabel(90008, "Internal_Deform_MovNose");
            paramsFilter.putLabel(90009, "Internal_Deform_ZoomMouth");
            paramsFilter.putLabel(90010, "Internal_Deform_MouthCorner");
            paramsFilter.putLabel(90011, "Internal_Deform_CornerEye");
            paramsFilter.putLabel(90012, "Internal_Deform_Zoom_Cheekbone");
            paramsFilter.putLabel(90013, "Internal_Deform_Zoom_Jawbone");
            paramsFilter.putLabel(90014, "Internal_Deform_MovMouth");

            // The deform filter is always registered with the manager, while the strength target
            // is replaced only when this sub-type was the last one updated.
            filterManager.setDeformFilter(paramsFilter);
            if (filterManager.getStrengthManager().getLastUpdate() == params.subType) {
                filterManager.getStrengthManager().setFilter(paramsFilter);
            }
        }

        return filter;
    }

    /**
     * Mirrors createBeautyFilter, but the pi2 path is keyed "Internal_WhiteningFilter".
     */
    private BaseFaceFilter createWhiteningFilter(CameraParams params) {
        BaseFaceFilter whiteningFilter = null;
        FilterItem paramsFilter = null;

        whiteningFilter = loadPiFilter(params);
        if (whiteningFilter != null) {
            PiFilter piFilter = ((SegmentFilterGroup) whiteningFilter).getPiFilter();
            paramsFilter = piFilter;
            piFilter.setKey("Internal_WhiteningFilter");
            piFilter.setLevel(3);
        } else {
            if (params instanceof ExtendedCameraParams) {
                BeautyFilter beautyFilter;
                ExtendedCameraParams exTendedParam = (ExtendedCameraParams) params;
                if (exTendedParam.hasCustomParams()) {
                    beautyFilter = new BeautyFilter(params.filterId, params.type,
                            exTendedParam.smoothLevel, exTendedParam.smoothRadius,
                            exTendedParam.whiteLevel, exTendedParam.sharpenLevel,
                            exTendedParam.brightLevel, exTendedParam.contrastLevel);
                    paramsFilter = beautyFilter;
                } else {
                    beautyFilter = new BeautyFilter(params.filterId, params.type);
                    paramsFilter = beautyFilter;
                }
                beautyFilter.setLevel(3);
                beautyFilter.mType = params.category;
                whiteningFilter = beautyFilter;
            }
        }
        updateEffectStrength(paramsFilter, params);
        return whiteningFilter;
    }

    /**
     * Does nothing for a null filter. Otherwise it applies the stored strength and, if this
     * sub-type was the last one updated, makes the filter the strength target.
     */
    private void updateEffectStrength(FilterItem paramsFilter, CameraParams params) {
        if (paramsFilter != null) {
            paramsFilter.setStrength(filterManager.getStrengthManager().get(paramsFilter.getId(), paramsFilter.getType()));
            if (filterManager.getStrengthManager().getLastUpdate() == params.subType) {
                filterManager.getStrengthManager().setFilter(paramsFilter);
            }
        }
    }

    /**
     * Loads the effect and copies its metadata into combineInfo. The returned pair holds the
     * filter (possibly null) and the forceHide flag.
     */
    private Pair<BaseFaceFilter, Boolean> loadSticker(long effectId, CombineInfo combineInfo) {

        EffectInfo effectInfo = loadEffectData(effectId, 0);

        combineInfo.faceCount = effectInfo.faceCount;
        combineInfo.effectName = effectInfo.effectName;
        combineInfo.firstTransitionId = effectInfo.firstTransitionId;
        combineInfo.primaryExtra = effectInfo.primaryExtra;
        combineInfo.secondaryExtra = effectInfo.secondaryExtra;
        combineInfo.effectReady = effectInfo.effectReady;

        // -413 表示没有道具
        boolean forceHide = (effectId != -413L) && (effectInfo.effectType != 2);

        // An incompatible composite makes the manager fall back. A SegmentFilterGroup effect,
        // tested inside this branch, also has its pi filter registered as the effect filter, and
        // as the strength target when the last update was 15.
        if (effectInfo.filter instanceof CompositeFilter) {
            if (!((CompositeFilter) effectInfo.filter).isCompatible()) {
                filterManager.setNeedsFallback(true);
            }

            if (effectInfo.filter instanceof SegmentFilterGroup) {
                PiFilter scroller = ((SegmentFilterGroup) effectInfo.filter)
                        .getPiFilter();
                if (15L == filterManager.getStrengthManager()
                        .getLastUpdate()) {
                    filterManager.getStrengthManager().setFilter(scroller);
                }

                filterManager.setEffectFilter(scroller, effectId);
            }
        }

        return new Pair<BaseFaceFilter, Boolean>(effectInfo.filter, forceHide);
    }

    /**
     * @param effectId   需要加载的道具
     * @param filterType 需要加载的道具所属的类型(未使用)
     */
    protected EffectInfo loadEffectData(long effectId, int filterType) {
        // An id missing from storage returns this EffectInfo untouched, so no filter is set and
        // effectType is not assigned.
        EffectInfo effectInfo = new EffectInfo();
        EffectStorage effectStorage = AppContext.getInstance().getEffectStorage();
        com.lemon.faceu.common.effect.EffectInfo effect = effectStorage.getById(effectId);

        if (effect != null) {
            boolean success = true;
            int type = 0;
            try {
                // Only IOException and JSONException are caught below; any other exception
                // propagates to the caller.
                type = FilterConfigParser.detectParamsType(effect.getUnzipPath(), effectId);
                loadEffectByType(type, effectId, effect.type, effect.getUnzipPath(), effectInfo, false);
            } catch (IOException e) {
                Logger.e("CombineInfoBuilder", "read effect filter data failed, " + e.getMessage());
                effectInfo.filterData = null;
                success = false;
            } catch (JSONException e) {
                Logger.e("CombineInfoBuilder", "parse effect filter data failed, " + e.getMessage());
                effectInfo.filterData = null;
                success = false;
            }

            // On failure the stored effect is reset and saved, and a plain BaseFaceFilter stands
            // in so that addSticker still fills slot 3.
            if (!success) {
                effect.setStatus(0);
                effect.setUnzipPath("");
                effect.setDownloadStatus(0);
                effectStorage.save(effect);
                effectInfo.filter = new BaseFaceFilter();
            }

            // This holds the detected type even if loading failed afterwards. If detection itself
            // threw, it stays 0.
            effectInfo.effectType = type;
        }

        return effectInfo;
    }

    /**
     * Dispatches on the detected type from 1 to 9, filling filter, name and face count as each
     * type provides them. Type 9 leaves faceCount as it was, and any other type leaves effectInfo
     * unchanged.
     */
    private BaseFaceFilter loadEffectByType(int type, long effectId, int effectType, String path, EffectInfo effectInfo, boolean forceConfig) throws IOException, JSONException {

        if (type == 1) {

            ParamsConfig paramsConfig = FilterConfigParser.loadParamsDir(path);
            effectInfo.filter = new ParamsFilter(path, paramsConfig);

            effectInfo.effectName = paramsConfig.getName();
            effectInfo.faceCount = paramsConfig.getFaceCount();
        } else if (type == 2) {

            FilterGroup2 filterGroup2 = FilterConfigParser.parseFilterGroup(path, FilterConfigParser.readGroupConfig(path));
            // The group is adjusted per effect id before its models are loaded.
            filterGroup2 = GroupManager.getInstance().adjustFilterGroup(effectId, filterGroup2);
            effectInfo.filter = FaceModelLoader.loadFilter(AppContext.getInstance().getContext().getAssets(), path, filterGroup2);
            effectInfo.faceCount = filterGroup2.getFaceCount();
            effectInfo.effectName = filterGroup2.getName();
        } else if (type == 3) {

            FilterConfig info = FilterConfigParser.loadShapeDir(path);
            effectInfo.filter = new CloneFaceFilter(path, info);

            effectInfo.effectName = info.getName();
            effectInfo.faceCount = info.getAngleCount();
        } else if (type == 4) {

            FilterGroup2 filterGroup2 = FilterConfigParser.loadFilterStateDir(path);
            filterGroup2 = GroupManager.getInstance().adjustFilterGroup(effectId, filterGroup2);
            // The cast requires the loader to return a FaceGroupFilter for a state config; a
            // ClassCastException is not caught by loadEffectData.
            FaceGroupFilter faceFilter = (FaceGroupFilter) FaceModelLoader.loadFilter(AppContext.getInstance().getContext().getAssets(), path, filterGroup2);

            // loadEffectData passes forceConfig false, so offline mode here follows only the
            // manager's preview mode.
            faceFilter.setOfflineMode(forceConfig || !filterManager.isPreviewMode());
            effectInfo.filter = (BaseFaceFilter) faceFilter;

            effectInfo.faceCount = filterGroup2.getFaceCount();
            effectInfo.effectName = filterGroup2.getName();
            effectInfo.effectReady = filterGroup2.ready;

            // The first transition is whichever entry the current state's map iterates first. The
            // id is -1 when that state has no map or its map is empty.
            Map<Integer, FilterGroup2.TransitionEntry> map = filterGroup2.transitions.get(filterGroup2.currentState);
            if (map != null) {
                Iterator<Map.Entry<Integer, FilterGroup2.TransitionEntry>> iterator = map.entrySet().iterator();
                effectInfo.firstTransitionId = iterator.hasNext() ? iterator.next().getKey() : -1;
            } else {
                effectInfo.firstTransitionId = -1;
            }

            // With forceConfig set, all tip filters are stripped from the group.
            if (forceConfig) {
                faceFilter.removeFilterOfType(TipsBase.class);
            }
        } else if (type == 5) {

            LayoutConfig layoutjson = FilterConfigParser.loadLayoutDir(path);
            LayoutFilter layoutFilter = new LayoutFilter(path, layoutjson);
            effectInfo.filter = layoutFilter;

            effectInfo.faceCount = layoutjson.getFaceCount();
            effectInfo.effectName = layoutjson.getName();
        } else if (type == 6) {
            effectInfo.filter = new TwoPeopleSwitchTips();

            // Types 6, 7 and 8 use fixed face counts of 2, 5 and 2 and an empty name.
            effectInfo.faceCount = 2;
            effectInfo.effectName = "";
        } else if (type == 7) {
            effectInfo.filter = new CloneFaceTips();

            effectInfo.faceCount = 5;
            effectInfo.effectName = "";
        } else if (type == 8) {
            effectInfo.filter = FilterConfigParser.loadTwoPersonModels(path, AppContext.getInstance().getContext().getAssets());

            effectInfo.faceCount = 2;
            effectInfo.effectName = "";
        } else if (type == 9) {
            PiFilterConfig piFilterConfig = FilterConfigParser.loadPiFilterConfig(path);

            // The long effect id is narrowed to int for the group id.
            SegmentFilterGroup filterGroup = new SegmentFilterGroup((int) effectId, effectType, AppContext.getInstance().getContext().getAssets(), path, piFilterConfig);
            filterGroup.setOfflineMode(!filterManager.isPreviewMode());
            effectInfo.filter = filterGroup;

            effectInfo.effectName = "";
            effectInfo.effectReady = piFilterConfig.ready;
        }

        return effectInfo.filter;
    }

    /**
     * Passes the manager's preview mode to the filter in slot 10, if one has been added yet.
     */
    private void applyFilterFlag(PersonFaceData faceFilterGroup) {
        BaseFaceFilter baseFaceFilter = faceFilterGroup.getFilter(10);
        if (null != baseFaceFilter) {
            baseFaceFilter.setPreviewMode(filterManager.isPreviewMode());
        }
    }
}
