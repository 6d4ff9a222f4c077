/*
 * Sends the first detected face to one composite filter and the second face to another, and
 * exposes both as one flat filter list. processFrame builds two single-face frames in reusable
 * holders and passes one to each child. getFilters rebuilds the merged list only when either
 * child's list differs from its last snapshot, and initializes any member not yet initialized.
 * Lifecycle calls reach both children; init, destroy and pre-draw also reach the filters added
 * through addFilter.
 */
package com.lemon.faceu.openglfilter.gpuimage.group;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.CompositeFilter;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.detect.FaceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe:分发第一个脸给 a 滤镜
 * Describe:及第二个脸给 b 滤镜
 */

public class FaceSplitFilter extends CompositeFilter {
    CompositeFilter firstFilter, secondFilter;
    /**
     * Reused on every frame, each holder carries at most one face, in slot 0; slots 1 to 4 are
     * never written.
     */
    FaceFrame firstFaceInput, secondFaceInput;

    /**
     * addFilter appends to prefixFilters, which come before both children in the merged list;
     * suffixFilters are placed last.
     */
    List<BaseFaceFilter> prefixFilters, suffixFilters;
    List<BaseFaceFilter> mergedFilters;

    /**
     * Snapshots of the children's lists taken at the last rebuild, compared with equals to decide
     * whether mergedFilters can be returned as it is.
     */
    List<BaseFaceFilter> lastFirstList, lastSecondList;

    public FaceSplitFilter(CompositeFilter first, CompositeFilter second) {
        this.firstFilter = first;
        this.secondFilter = second;

        firstFaceInput = new FaceFrame();
        firstFaceInput.faceInfos = new FaceInfo[5];
        secondFaceInput = new FaceFrame();
        secondFaceInput.faceInfos = new FaceInfo[5];

        prefixFilters = new ArrayList<>();
        suffixFilters = new ArrayList<>();
    }

    /**
     * Flattens each FilterGroup into its expanded children, re-expanding the group first. Groups
     * that expand to nothing are skipped, and other filters are appended as they are.
     */
    void collectFilters(List<BaseFaceFilter> in, List<BaseFaceFilter> out) {
        for (BaseFaceFilter baseFaceFilter : in) {
            if (baseFaceFilter instanceof FilterGroup) {

                ((FilterGroup) baseFaceFilter).expandFilters();
                List<BaseFaceFilter> sub = ((FilterGroup) baseFaceFilter).getExpandedFilters();
                if (sub == null || sub.isEmpty()) {
                    continue;
                }
                out.addAll(sub);
            } else {
                out.add(baseFaceFilter);
            }
        }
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
        BaseFaceFilter baseFaceFilter0 = null;
        if (mergedFilters != null && !mergedFilters.isEmpty()) {
            baseFaceFilter0 = mergedFilters.get(0);
        }

        // The merged order is prefix filters, then the second child's filters, then the first
        // child's, then suffix filters.
        mergedFilters = new ArrayList<>();

        collectFilters(prefixFilters, mergedFilters);

        collectFilters(secondList, mergedFilters);

        collectFilters(firstList, mergedFilters);

        collectFilters(suffixFilters, mergedFilters);
        lastFirstList = new ArrayList<>(firstList);
        lastSecondList = new ArrayList<>(secondList);

        // Filters that show up after init are initialized here and given the current output size,
        // so they can draw in the same pass.
        for (BaseFaceFilter baseFaceFilter : mergedFilters) {
            if (!baseFaceFilter.isInitialized()) {
                baseFaceFilter.init();
                baseFaceFilter.onOutputSizeChanged(outputWidth, outputHeight);
            }
        }

        return mergedFilters;
    }

    @Override
    public void onInit() {
        // Children are initialized here, so filters that getFilters finds already initialized are
        // not initialized again there.
        firstFilter.init();
        secondFilter.init();
        for (int i = 0; i < prefixFilters.size(); i++) {
            prefixFilters.get(i).init();
        }
        for (int i = 0; i < suffixFilters.size(); i++) {
            suffixFilters.get(i).init();
        }
        super.onInit();
    }

    @Override
    public void onDestroy() {
        for (BaseFaceFilter baseFaceFilter : prefixFilters) {
            baseFaceFilter.destroy();
        }
        for (BaseFaceFilter baseFaceFilter : suffixFilters) {
            baseFaceFilter.destroy();
        }
        firstFilter.destroy();
        secondFilter.destroy();
        super.onDestroy();
    }

    @Override
    public void onPreDraw() {
        // call the prepare draw method of all children
        for (BaseFaceFilter baseFaceFilter : prefixFilters) {
            baseFaceFilter.onPreDraw();
        }
        for (BaseFaceFilter baseFaceFilter : suffixFilters) {
            baseFaceFilter.onPreDraw();
        }
        firstFilter.onPreDraw();
        secondFilter.onPreDraw();
        super.onPreDraw();
    }

    /**
     * Override the enable function
     * <p>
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
     * <p>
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
        // Face 0 goes to the first child whenever at least one face is found, and face 1 goes to
        // the second child only with two or more faces. For example, faceCount 1 gives counts 1
        // and 0, and faceCount 3 gives 1 and 1 with the third face dropped. faceInfos[1] is read
        // on every frame, so the input array needs at least two slots.
        firstFaceInput.faceInfos[0] = faceInputWrapper.faceInfos[0];
        firstFaceInput.faceCount = faceInputWrapper.faceCount > 0 ? 1 : 0;

        firstFilter.processFrame(firstFaceInput, w, h);
        secondFaceInput.faceInfos[0] = faceInputWrapper.faceInfos[1];
        secondFaceInput.faceCount = faceInputWrapper.faceCount > 1 ? 1 : 0;

        secondFilter.processFrame(secondFaceInput, w, h);
        // Returns the incoming face array unchanged, not anything the children produce.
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
    public void onInputSizeChanged(int w, int h) {
        firstFilter.onInputSizeChanged(w, h);
        secondFilter.onInputSizeChanged(w, h);
        super.onInputSizeChanged(w, h);
    }

    @Override
    public void addFilter(BaseFaceFilter in) {
        // Added filters go only to the prefix list, so they run before both children and are never
        // passed to either child.
        prefixFilters.add(in);
    }

    @Override
    public void setListener(Listener listener) {
        // Only the first child gets the listener; the second child's listener is not set here.
        firstFilter.setListener(listener);
    }

    @Override
    public String getKey() {
        // The key joins the two child keys, first then second.
        return firstFilter.getKey() + secondFilter.getKey();
    }
}
