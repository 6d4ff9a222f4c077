package com.lemon.faceu.openglfilter.gpuimage.layout;

import android.graphics.PointF;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFilterConfig;

import java.util.List;

/**
 * A layout effect: images placed on the face by matching their own points to face points.
 */
public class LayoutConfig extends BaseFilterConfig {
    public List<LayoutItemEntry> items;
    public String tips;

    @Override
    public String getName() {
        // The tips text doubles as the effect name.
        return tips;
    }

    public static class LayoutItemEntry {
        public String resName;
        public int[] vertexIndexes;
        /** Face point indices matched to {@link #resFacePointsValue}. */
        public int[] resFacePointsKey;
        /**
         * In image pixels. Only the first two points, paired with the first two keys, place the
         * image.
         */
        public PointF[] resFacePointsValue;
        public int[] scaleIdx;
        public int[] baselineIdx;
        public PointF[] fakePosScaleRatio;
    }
}
