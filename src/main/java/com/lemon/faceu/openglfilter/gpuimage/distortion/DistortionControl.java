package com.lemon.faceu.openglfilter.gpuimage.distortion;

/**
 * Deformation controls. Each pair of methods is one operation under two names (the distortion
 * filter's and the pi effect's); implementing either name gives both.
 */
public interface DistortionControl {
    /** Slider level, 0.0125 per step. */
    default void setSliderProgress(int progress) {
        // Each default calls its partner. An implementation must override one method of every
        // pair, or calls recurse until StackOverflowError.
        setDeformationLevel(progress);
    }

    default void setDeformationLevel(int level) {
        setSliderProgress(level);
    }

    /** Key of the face model ("faceModelName"). */
    default String getModelName() {
        return getMaterialKey();
    }

    default String getMaterialKey() {
        return getModelName();
    }

    default float getProgress() {
        return getDeformationDegree();
    }

    default float getDeformationDegree() {
        return getProgress();
    }

    /** Percentage (0..100) of one deformation label. */
    default void setParam(int index, int percent) {
        setLabelPercentage(index, percent);
    }

    default void setLabelPercentage(int index, int percent) {
        setParam(index, percent);
    }
}
