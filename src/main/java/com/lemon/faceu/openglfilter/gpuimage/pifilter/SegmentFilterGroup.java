/*
 * Groups one PiFilter under a tag ending in seg_sample. setSegEnabled has to come before
 * onInitialized, because onInitialized may restart an environment filter. onInitialized then
 * reports the group's face count and its deformation target to the listener.
 */
package com.lemon.faceu.openglfilter.gpuimage.pifilter;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterParams;
import com.lemon.faceu.openglfilter.gpuimage.envfilter.EnvFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup;
import com.lemon.faceu.sdk.utils.StringUtils;

public final class SegmentFilterGroup extends FilterGroup {
    private String tag;
    private PiFilter piFilter;
    private PiFilterConfig config;
    private boolean segEnabled;

    public SegmentFilterGroup(int id, int type, AssetManager assets, String path, PiFilterConfig config) {
        // An empty config tag gives seg_sample, and tag abc gives abc|seg_sample.
        this.tag = TextUtils.isEmpty(config.tag) ? "seg_sample" : (config.tag + "|seg_sample");
        piFilter = new PiFilter(id, type, assets, path, config);
        this.config = config;
        addFilter(piFilter);
    }

    public void setSegEnabled(boolean enabled) {
        segEnabled = enabled;
        //分割素材单独控制开启关闭
        piFilter.setFilterEnabled(enabled);
    }

    @Override
    public void onInputSizeChanged(int w, int h) {
        // The input size is forwarded as the output size.
        super.onOutputSizeChanged(w, h);
    }

    @Override
    public boolean supportsSegmentation() {
        return config.enabled;
    }

    @Override
    public void onInitialized() {
        // Only the first EnvFilter with mType 1 is restarted, and only when config.enabled and
        // segEnabled are both true.
        if (supportsSegmentation() && segEnabled) {
            for (BaseFaceFilter filter : expandedFilters) {
                if (filter instanceof EnvFilter) {
                    EnvFilter envFilter = (EnvFilter) filter;
                    if (envFilter.mType == 1) {
                        envFilter.destroy();
                        envFilter.init();
                        break;
                    }
                }
            }
        }
        super.onInitialized();
        if (null != filterListener) {
            int mFaceCount = 0;
            final Integer NO_DISTORTION_NUM = 65535;
            FilterParams piFilter = null;
            for (BaseFaceFilter filter : expandedFilters) {
                // Keeps the largest face count, so counts 1, 3, 2 give 3, and keeps the last
                // FilterParams whose material key is non-empty.
                mFaceCount = filter.getFaceCount() > mFaceCount ? filter.getFaceCount() : mFaceCount;
                piFilter = (filter instanceof FilterParams)
                    && !StringUtils.isEmpty(((FilterParams) filter).getMaterialKey())
                    ? (FilterParams) filter : piFilter;
            }
            // The group's own PiFilter wins when its deformation is on and it differs from the one
            // found.
            piFilter = this.piFilter != null && this.piFilter != piFilter && this.piFilter.isDeformEnabled() ? this.piFilter : piFilter;
            // The listener gets an empty string, -1 and NO_DISTORTION_NUM in fixed slots.
            filterListener.onFilterInitialized(mFaceCount, "", -1, NO_DISTORTION_NUM, tag, piFilter);
        }
    }

    @Override
    public String getTag() {
        return tag;
    }

    public PiFilter getPiFilter() {
        return piFilter;
    }
}
