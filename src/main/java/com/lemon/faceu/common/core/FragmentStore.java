/*
 * Keeps two per-fragment-id maps behind one lock: a list of parked start bundles and a finished
 * fragment name. Callers add bundles with addPendingFragment and record a finish with
 * setFinishedFragment, then read both back by id. remove drops the id from both maps at once.
 * Every method is synchronized on the store, so the maps may be used from any thread.
 */
package com.lemon.faceu.common.core;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment starts and finishes parked while their host can't run them, by fragment id.
 */
public class FragmentStore {
    /**
     * Bundles are appended in call order, so a caller that replays the list starts fragments in
     * the order they were parked; the same id may hold several bundles.
     */
    private final Map<String, List<Bundle>> pending = new HashMap<>();
    /**
     * Only the latest name per id is kept; a second setFinishedFragment for the same id overwrites
     * the first.
     */
    private final Map<String, String> finished = new HashMap<>();

    public synchronized void addPendingFragment(String fragmentId, Bundle bundle) {
        List<Bundle> list = pending.get(fragmentId);
        if (list == null) {
            list = new ArrayList<>();
            pending.put(fragmentId, list);
        }
        list.add(bundle);
    }

    /**
     * Returns the stored list itself, or null when the id was never parked or has been removed;
     * callers must check for null.
     */
    public synchronized List<Bundle> getPendingFragments(String fragmentId) {
        return pending.get(fragmentId);
    }

    public synchronized void setFinishedFragment(String fragmentId, String fragmentName) {
        finished.put(fragmentId, fragmentName);
    }

    public synchronized String getFinishedFragment(String fragmentId) {
        return finished.get(fragmentId);
    }

    /**
     * Clears both the parked starts and the finished name, so a later get for this id returns null
     * from either map.
     */
    public synchronized void remove(String fragmentId) {
        pending.remove(fragmentId);
        finished.remove(fragmentId);
    }
}
