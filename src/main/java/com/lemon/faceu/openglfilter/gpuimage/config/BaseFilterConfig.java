package com.lemon.faceu.openglfilter.gpuimage.config;

/**
 * Common part of the folder effect configs: a display name and the number of faces the effect is
 * made for.
 */
public class BaseFilterConfig {
    /**
     * The name starts empty and the face count at one until a setter is called. The setters accept
     * any value, including null and zero.
     */
    protected String configName = "";
    protected int faceCount = 1;

    public String getName() {
        return configName;
    }

    public void setName(String name) {
        this.configName = name;
    }

    public int getFaceCount() {
        return faceCount;
    }

    public void setFaceCount(int faceCount) {
        this.faceCount = faceCount;
    }
}
