/*
 * Chains two composite filters so that the first child's filters come before the second's, exposed
 * as one list. That list is rebuilt only when a child's list changes. Each frame's face data and
 * each lifecycle call go to both children, first then second, and the combined filter needs alpha
 * when either child does.
 */
package com.lemon.faceu.openglfilter.gpuimage.group;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.CompositeFilter;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.detect.FaceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Merge two filter sequences
 *
 */
public class SequenceFilter extends CompositeFilter {
    CompositeFilter firstFilter, secondFilter;
    List<BaseFaceFilter> lastFirstList, lastSecondList;
    /**
     * Holds the concatenation from the last rebuild; it is null until getFilters first runs.
     */
    List<BaseFaceFilter> mergedFilters;

    public SequenceFilter(CompositeFilter faceFilter, CompositeFilter other) {
        this.firstFilter = faceFilter;
        this.secondFilter = other;
    }
    @Override
    public List<BaseFaceFilter> getFilters() {
        List<BaseFaceFilter> firstList = firstFilter.getFilters();
        List<BaseFaceFilter> secondList = secondFilter.getFilters();

        // The merged list is cached against copies of the children's lists, so a child that
        // changes its list in place is picked up too.
        if (firstList.equals(lastFirstList) && secondList.equals(lastSecondList)) {
            return mergedFilters;
        }

        // Entries are copied exactly as the children return them. Nested groups are not expanded
        // here, and no member is initialized here.
        mergedFilters = new ArrayList<>();

        for (int i = 0; i < firstList.size(); ++i) {
            BaseFaceFilter baseFaceFilter = firstList.get(i);
            mergedFilters.add(baseFaceFilter);
        }

        for (int j = 0; j < secondList.size(); ++j) {
            mergedFilters.add(secondList.get(j));
        }
        lastFirstList = new ArrayList<>(firstList);
        lastSecondList = new ArrayList<>(secondList);

        return mergedFilters;
    }

    @Override
    public void onInit() {
        // The children are initialized before super.onInit, and mAlpha is read from them only
        // after their init has run.
        firstFilter.init();
        secondFilter.init();
        super.onInit();
        firstFilter.getFilters();
        mAlpha = firstFilter.mAlpha || secondFilter.mAlpha;
    }

    @Override
    public void onDestroy() {
        firstFilter.destroy();
        secondFilter.destroy();
        super.onDestroy();
    }

    @Override
    public void onPreDraw() {
        // call the prepare draw method of all children
        firstFilter.onPreDraw();
        secondFilter.onPreDraw();

        super.onPreDraw();
    }

    /**
     * Override the enable function
     *
     * We should notify the change to both child filters
     */
    @Override
    public void onEnable() {
        super.onEnable();
        firstFilter.onEnable();
        secondFilter.onEnable();

    }

    /**
     * Override the disable function
     *
     * We should notify the change to both child filters
     */
    @Override
    public void onDisable() {
        super.onDisable();
        firstFilter.onDisable();
        secondFilter.onDisable();
    }


    @Override
    public FaceInfo[] processFrame(FaceFrame faceInputWrapper, int w, int h) {
        // Both children get the same frame object with all of its faces. The return value is the
        // input array, which this method does not change.
        firstFilter.processFrame(faceInputWrapper, w, h);
        secondFilter.processFrame(faceInputWrapper, w, h);

        return faceInputWrapper.faceInfos;
    }

    @Override
    public void onPrepare() {
        super.onPrepare();
        firstFilter.onPrepare();
        secondFilter.onPrepare();
    }

    @Override
    public void onOutputSizeChanged(int outWidth, int outHeight) {
        firstFilter.onOutputSizeChanged(outWidth, outHeight);
        secondFilter.onOutputSizeChanged(outWidth, outHeight);

        super.onOutputSizeChanged(outWidth, outHeight);
    }


    @Override
    public void addFilter(BaseFaceFilter in) {
        // Members come only from the two children given to the constructor, so adding one directly
        // always throws.
        throw new RuntimeException("this method should not been call!");
    }

    @Override
    public String getKey() {
        // The key joins the child keys, first then second.
        return firstFilter.getKey() + secondFilter.getKey();
    }
}
