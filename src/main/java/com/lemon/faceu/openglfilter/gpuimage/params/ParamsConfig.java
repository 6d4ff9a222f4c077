package com.lemon.faceu.openglfilter.gpuimage.params;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFilterConfig;

/**
 * A "params" effect: a fragment shader with float parameters and resource images.
 */
public class ParamsConfig extends BaseFilterConfig {
    public float[] params;
    public String[] resourceNames;
    public String tips;
    public int soundPlayMode;
    public String audio;
    public boolean disableEnvFilter;
    public String fragmentShader;

    @Override
    public String getName() {
        // The tips text doubles as the display name; it is null when the config sets no tips.
        return tips;
    }
}
