/*
 * Builds the filter chain for a state-machine effect from its parsed entries. Each named entry's
 * target object is turned into a drawable filter, or dropped when it draws nothing here. The
 * surviving filters, keyed by entry name, go into one FaceGroupFilter together with the group
 * itself. loadFilter is the entry point: it builds the chain, fills in the group's name from the
 * folder when it is empty, and then flags the group as ready.
 */
package com.lemon.faceu.openglfilter.gpuimage.group;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.lemon.faceu.openglfilter.gpuimage.background.BlankFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.BaseGpuFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.CompositeFilter;
import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionFilterParams;
import com.lemon.faceu.openglfilter.gpuimage.distortion.FaceDistortionFilter;
import com.lemon.faceu.openglfilter.gpuimage.makeup.TriangleFilter;
import com.lemon.faceu.openglfilter.gpuimage.model.ModelConfig;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilter;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilterConfig;
import com.lemon.faceu.openglfilter.gpuimage.sticker.AnchoredStickerFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FaceStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FlipStickerFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FlipStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.HandStickerFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.HandStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.ImageStickerFilter;
import com.lemon.faceu.openglfilter.gpuimage.sticker.ImageStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PlainStickerItem;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a parsed state-machine effect into its filter chain (a {@link FaceGroupFilter}). This is
 * where the sticker, makeup, reshaping, distortion and model filters are made.
 */
public final class FaceModelLoader {
    private static final String TAG = "FaceModelLoader";

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private FaceModelLoader() {
    }

    /**
     * Runs createFilter on every entry and keeps only non-null results under the entry's key, so
     * null-target entries such as blank backgrounds leave no key in the map. A null entry map
     * gives an empty map, not a failure.
     */
    public static CompositeFilter createCompositeFilter(AssetManager assets, String dir, FilterGroup2 group) {
        Map<String, BaseFaceFilter> filters = new HashMap<>();
        if (group.filters != null) {
            for (Map.Entry<String, FilterGroup2.FilterEntry> entry : group.filters.entrySet()) {
                BaseFaceFilter filter = createFilter(assets, dir, entry.getValue());
                if (filter != null) {
                    filters.put(entry.getKey(), filter);
                }
            }
        }
        return new FaceGroupFilter(group, filters);
    }

    /** Builds the effect's chain and marks the config ready at its initial section. */
    public static BaseFaceFilter loadFilter(AssetManager assets, String dir, FilterGroup2 group) {
        // The chain is built before the name and ready flag are touched, so the group is only
        // marked ready after all its filters exist.
        CompositeFilter filter = createCompositeFilter(assets, dir, group);
        // The name falls back to the last path part of dir, for example "/effects/cat" gives
        // "cat". A non-empty name is kept, and a null dir leaves the name as it is.
        if (TextUtils.isEmpty(group.name) && dir != null) {
            group.name = new File(dir).getName();
        }
        group.ready = true;
        return filter;
    }

    /** The filter for one entry, or null for an entry with nothing to draw here. */
    static BaseFaceFilter createFilter(AssetManager assets, String dir, FilterGroup2.FilterEntry entry) {
        Object target = entry.target;
        // Sticker filters take the entry folder as a file URI, while the shader, distortion and
        // model filters below take the plain path or dir.
        String frames = "file://" + entry.path;
        // The instanceof checks are tried in this order and the first match wins.
        if (target instanceof ImageStickerItem) {
            return new ImageStickerFilter(frames, (ImageStickerItem) target);
        } else if (target instanceof FlipStickerItem) {
            return new FlipStickerFilter(frames, (FlipStickerItem) target);
        } else if (target instanceof FaceStickerItem) {
            return new AnchoredStickerFilter(frames, (FaceStickerItem) target);
        } else if (target instanceof HandStickerItem) {
            return new HandStickerFilter(frames, (HandStickerItem) target);
        } else if (target instanceof PlainStickerItem) {
            PlainStickerItem item = (PlainStickerItem) target;
            // The item's title and description are used as vertex and fragment shader sources. An
            // empty one falls back to the pass-through shader.
            return new BaseGpuFilter(entry.path,
                    TextUtils.isEmpty(item.title) ? BaseFaceFilter.NO_FILTER_VERTEX_SHADER : item.title,
                    TextUtils.isEmpty(item.description) ? BaseFaceFilter.NO_FILTER_FRAGMENT_SHADER : item.description);
        } else if (target instanceof BlankFilter) {
            // Background segmentation runs in the detector; nothing is drawn for it here.
            return null;
        } else if (target instanceof ShapeChangeFilter) {
            // The parsed object is already a filter and is returned as is.
            return (ShapeChangeFilter) target;
        } else if (target instanceof TriangleFilter) {
            TriangleFilter filter = (TriangleFilter) target;
            // The resource folder is dir joined with the filter's name, for example dir "/fx" and
            // name "lip" give "/fx/lip". A null name joins an empty child, which leaves the folder
            // as dir.
            filter.setFolder(new File(dir, filter.name == null ? "" : filter.name).getPath());
            return filter;
        } else if (target instanceof DistortionFilterParams) {
            return new FaceDistortionFilter(entry.path, (DistortionFilterParams) target);
        } else if (target instanceof ModelConfig) {
            ModelConfig model = (ModelConfig) target;
            // The model key is used as both label and material key, the tag is empty, and the
            // config is marked ready and face-fixed before the PiFilter is built.
            PiFilterConfig config = new PiFilterConfig();
            config.tag = "";
            config.label = model.modelKey;
            config.materialKey = model.modelKey;
            config.ready = true;
            config.faceFixed = true;
            // The filter is created with 0 by 0 as its first two arguments and reads from dir
            // joined with the model's folderName.
            return new PiFilter(0, 0, assets, new File(dir, model.folderName == null ? "" : model.folderName).getPath(), config);
        }
        // An unknown target type is logged and skipped instead of failing the whole chain.
        Logger.w(TAG, "entry %s has no filter", entry.name);
        return null;
    }
}
