package com.draletro.beauty.albumimport;

import com.lemon.faceu.openglfilter.gpuimage.group.PersonFaceData;

/**
 * What a composition needs besides the frames: the filter chain built for the selection and the
 * chosen effect's face count, name, first transition and extras.
 */
public class CombineInfo {
    /** The chain, one filter per slot (1 base beauty, 3 sticker, 4 smoothing, 10 colour, ...). */
    public PersonFaceData faceFilterGroup;
    /** Faces the effect is made for; 0 when it does not depend on faces. */
    public int faceCount;
    /**
     * These fields share their names and defaults with this package's EffectInfo; null until set.
     */
    public String effectName;
    /** Trigger of the first transition of a state-machine effect's current section, or -1. */
    public int firstTransitionId = -1;
    public String primaryExtra;
    public String secondaryExtra;
    public boolean effectReady;
}
