/*
 * Carries one distortion effect's model name, name, asset folder path and sub filter configs; an
 * empty model name makes slider changes ignored.
 */
package com.lemon.faceu.openglfilter.gpuimage.distortion;

import java.util.List;

public class DistortionFilterParams {
    public String modelName;
    public String name;
    public String path;
    public List<SubFilterConfig> subFilterConfigs;

    public DistortionFilterParams() {
        this.modelName = null;
    }
}
