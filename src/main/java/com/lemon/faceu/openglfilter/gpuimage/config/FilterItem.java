package com.lemon.faceu.openglfilter.gpuimage.config;

/**
 * A filter chosen from the effect catalogue: it has a catalogue id and type and a 0..100 strength.
 */
public interface FilterItem {
    /**
     * Strength on the 0..100 scale; no range is enforced by this interface.
     */
    void setStrength(int strength);

    String getId();

    int getType();
}
