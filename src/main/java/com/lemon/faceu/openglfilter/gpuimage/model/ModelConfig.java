package com.lemon.faceu.openglfilter.gpuimage.model;

/**
 * A "pi" model entry of a state-machine effect: the model folder and its key.
 */
public class ModelConfig {
    public String folderName;
    /** Model file (or folder) path. */
    public String model;
    /**
     * Used by the chain builder as both the label and the material key of the model's filter.
     */
    public String modelKey;
    public boolean copyHeadModel;
    public int maxCount;
}
