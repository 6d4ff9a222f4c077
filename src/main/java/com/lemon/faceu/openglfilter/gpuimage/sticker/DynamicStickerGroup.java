/*
 * Builds a filter group from a FilterParams item list, adding one sticker filter per supported
 * item in list order. On each pre-draw it can write the item list back to disk as JSON for
 * debugging.
 */
package com.lemon.faceu.openglfilter.gpuimage.sticker;

import com.lemon.faceu.openglfilter.debug.DebugFlags;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterConfigParser;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.sdk.utils.FileDeleter;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class DynamicStickerGroup extends FilterGroup {

    FilterParams config;
    String directory;

    public DynamicStickerGroup(String path, FilterParams config) {
        super();
        directory = path;
        this.config = config;
        // Each filter is named by a file URI built from the directory and item name.
        // ImageStickerItems are added at performance level 2 always, at level 1 only when enabled,
        // and at any other level never. FlipStickerItems are always added, and items of any other
        // class get no filter.
        for (StickerItem item : config.itemList) {
            String filterName = "file://" + path + "/" + item.name;
            if (item instanceof ImageStickerItem) {
                if (2 == DeviceInfo.performanceLevel) {
                    addFilter(new ImageStickerFilter(filterName, (ImageStickerItem) item));
                } else if (((ImageStickerItem) item).enabled && 1 == DeviceInfo.performanceLevel) {
                    addFilter(new ImageStickerFilter(filterName, (ImageStickerItem) item));
                }
            } else if (item instanceof FlipStickerItem) {
                addFilter(new FlipStickerFilter(filterName, (FlipStickerItem) item));
            }
        }
    }

    @Override
    public void onPreDraw() {
        super.onPreDraw();
        // With the debug flag on, the JSON is rewritten on every pre-draw; a failed write is only
        // logged, so drawing continues.
        if (DebugFlags.dumpStickerParams) {
            try {
                String metaJson = FilterConfigParser.itemListToJson(config);
                List<String> metas = new ArrayList<>();
                metas.add(metaJson);
                FileDeleter.writeLines(directory, "params", metas);
            } catch (Exception e) {
                Logger.e("DynamicStickerMulti", "save failed");
            }
        }
    }
}
