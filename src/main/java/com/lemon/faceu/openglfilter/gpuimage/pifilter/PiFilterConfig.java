/*
 * Settings for a PiFilter; of these, the shown filters read tag, materialKey and enabled.
 */
package com.lemon.faceu.openglfilter.gpuimage.pifilter;

public final class PiFilterConfig {
    public String tag;
    public boolean enabled;
    public String label;
    public boolean faceFixed;
    public boolean ready;
    public String materialKey;
}
