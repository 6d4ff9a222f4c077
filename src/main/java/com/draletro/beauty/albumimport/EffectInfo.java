package com.draletro.beauty.albumimport;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;

/**
 * One effect loaded for a composition: its filter and what its folder says about it (not the
 * stored catalogue entry, which is common.effect.EffectInfo).
 */
public class EffectInfo {
    /**
     * Same meaning as CombineInfo's field: 0 when faces do not matter.
     */
    public int faceCount;
    public String effectName;
    /**
     * -1 when there is no first transition, as in CombineInfo.
     */
    public int firstTransitionId = -1;
    public String primaryExtra;
    public String secondaryExtra;
    /**
     * False until set.
     */
    public boolean effectReady;
    /** The params type the folder was detected as (FilterConfigParser.detectParamsType), 0 if none. */
    public int effectType;
    public BaseFaceFilter filter;
    /** The effect's params text; null once reading or parsing failed. */
    public String filterData;
}
