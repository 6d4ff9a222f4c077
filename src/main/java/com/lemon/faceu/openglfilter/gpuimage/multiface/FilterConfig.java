/*
 * Holds what CloneFaceFilter reads: its fragment shader, image names relative to the effect
 * directory, an optional mask, and which landmark and angle uniforms to fill.
 */
package com.lemon.faceu.openglfilter.gpuimage.multiface;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFilterConfig;

import java.util.List;

public class FilterConfig extends BaseFilterConfig {


    public String getName() {
        return name;
    }

    public String name;
    public String fragmentShader;
    public int kind;
    public String[] resourceNames;
    public List<FaceRegion> faceRegions;
    public int angleCount;
    public String maskPath;

    /**
     * Picks landmark pointIndex of detected face faceIndex for one location uniform.
     */
    public static class FaceRegion {
        public int faceIndex;
        public int pointIndex;
    }

    public int getAngleCount() {
        return angleCount;
    }
}
