package com.lemon.faceu.common.effect;

import java.util.List;

/**
 * A row of a foldable effect list: one entry that may hold child effects.
 */
public interface GroupItem {
    /**
     * Kept separate from getChildren; this interface does not tie the two together.
     */
    int getItemCount();

    List<EffectInfo> getChildren();

    long getId();
}
