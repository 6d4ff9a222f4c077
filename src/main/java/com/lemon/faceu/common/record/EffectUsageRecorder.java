package com.lemon.faceu.common.record;

import com.lemon.faceu.common.core.AppContext;

/**
 * Counts how often each effect is put to use, in the device settings ("effect_use_count_<id>").
 */
public class EffectUsageRecorder {
    private static final String KEY_PREFIX = "effect_use_count_";

    public static void record(Long effectId) {
        // A null id counts nothing.
        if (effectId == null) {
            return;
        }
        // For id 42 the key is "effect_use_count_42". The first use stores 1, since the count
        // defaults to 0.
        String key = KEY_PREFIX + effectId;
        AppContext.getInstance().getSettings().setInt(key, getCount(effectId) + 1);
    }

    public static int getCount(long effectId) {
        return AppContext.getInstance().getSettings().getInt(KEY_PREFIX + effectId, 0);
    }
}
