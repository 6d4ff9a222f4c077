package com.lemon.faceu.openglfilter.gpuimage.config;

import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionControl;

/**
 * Face deformation controls of an effect (slider level, per-label percentages, model key). The
 * operations are the ones of {@link DistortionControl} under the effect panel's names.
 */
public interface FilterParams extends DistortionControl {
}
