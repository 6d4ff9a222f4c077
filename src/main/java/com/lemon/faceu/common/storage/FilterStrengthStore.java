/*
 * Keeps per-filter strength values in a private SharedPreferences file and falls back to built-in
 * defaults keyed by filter type. One lazily created instance serves all callers, and the default
 * and remap tables are static. Reads and writes agree on the key: types 4, 5 and 15 use a
 * caller-given id, and other types use their type number. A weakly held current filter lets
 * callers push a strength to it, and optionally save it through the same path.
 */
package com.lemon.faceu.common.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseIntArray;

import com.lemon.faceu.openglfilter.base.FilterInitializer;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterItem;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class FilterStrengthStore {
    private static final Object LOCK = new Object();
    private static FilterStrengthStore instance = null;

    /**
     * SparseIntArray.get returns 0 for a type with no entry, so any unlisted type defaults to
     * strength 0.
     */
    private static SparseIntArray defaultStrengths = new SparseIntArray();
    /**
     * Maps a filter type to another type whose storage rule and default it borrows; 0, the value
     * for an absent key, means no remap.
     */
    private static SparseIntArray customStrengths = new SparseIntArray();
    // Default strength per filter type
    static {
        // isAltStrengthEnabled returns false, so type 3 starts at 60 and type 7 at 30.
        defaultStrengths.put(3, isAltStrengthEnabled() ? 70 : 60);
        defaultStrengths.put(4, 50);
        defaultStrengths.put(13, 20);
        defaultStrengths.put(9, 30);
        defaultStrengths.put(6, 30);
        defaultStrengths.put(7, isAltStrengthEnabled() ? 40 : 30);
        defaultStrengths.put(8, 30);
        defaultStrengths.put(14, 0);
        defaultStrengths.put(5, 80);
        defaultStrengths.put(15, 70);
    }


    private SharedPreferences prefs = null;
    /**
     * Weak, so the store does not keep the current filter alive; the apply methods do nothing once
     * it has been collected.
     */
    private WeakReference<FilterItem> filterRef = null;
    private long lastUpdate = 1;

    private FilterStrengthStore(Context context){
        prefs = context.getSharedPreferences("filter_strength_dictionary", Context.MODE_PRIVATE);
    }

    /**
    * 如果有变化，记录的是变化后的值
    * */
    public void putCustomStrengths(HashMap<Integer, Integer> remapConfig){
        if(remapConfig != null){
            for (Map.Entry<Integer, Integer> entry : remapConfig.entrySet()) {
                customStrengths.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static FilterStrengthStore getInstance(){
        synchronized (LOCK){
            if(instance == null){
                // The first call needs FilterInitializer to already hold a context; later calls
                // return the same instance.
                Context context = FilterInitializer.getContext();
                instance = new FilterStrengthStore(context);
            }
        }
        return instance;
    }


    /**
     * Returns true only on the first call against this preferences file, then stores false so
     * later calls, even after a restart, return false.
     */
    public boolean isFirst(){
        boolean isFirst = prefs.getBoolean("first", true);
        if(isFirst){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("first", false);
            editor.apply();
        }
        return isFirst;
    }

    public void saveStrength(String id, int type, int strength){
        SharedPreferences.Editor editor = prefs.edit();
        // Types 15, 5 and 4 (each face part) are saved under the caller's id, every other type
        // under its type number, so all filters of such a type share one value.
        if(15 == type){
            editor.putInt(id, strength);
        } else if(5 == type || 4 == type){
            editor.putInt(id, strength);
        }else{
            editor.putInt(String.valueOf(type), strength);
        }
        editor.apply();
    }

    public int get(String id, int type){
        int value;
        if(type == 5 || 15 == type || 4 == type){
            int defaultV = defaultStrengths.get(type);
            value = prefs.getInt(id, defaultV);
        }else{
            value = prefs.getInt(String.valueOf(type), defaultStrengths.get(type));
        }
        return value;
    }

    public int getDefaultStrength(String id, int type){
        return defaultStrengths.get(type);
    }

    /**
     * With no remap, it reads key String.valueOf(type) using type 5's default: unmapped type 9
     * gives stored "9" or 80. A remap to 15 reads that same key with default 70, and a remap to 3
     * reads key "3" with default 60.
     */
    public int getStrengthForType(int type){
        int remapType = customStrengths.get(type);
        int strength;
        if(remapType == 0){
            strength = get(String.valueOf(type), 5);
        }else{
            strength = get(String.valueOf(type), remapType);
        }
        return strength;
    }

    /**
     * Only a remap to 15 gives a per-id key, built by appending the type: id "a" with type 9 reads
     * "a9", default 70. Otherwise it reads the type-number key with default 80.
     */
    public int getStrengthForKey(String id, int type){
        int remapType = customStrengths.get(type);
        int strength;
        if(remapType == 15){
            strength = get(id + String.valueOf(type), remapType);
        }else{
            strength = get(String.valueOf(type), 5);
        }
        return strength;
    }

    public void setLastUpdate(long last){
        lastUpdate = last;
    }

    public long getLastUpdate(){
        return lastUpdate;
    }

    public void setFilter(FilterItem filter){
        filterRef = new WeakReference<FilterItem>(filter);
    }

    public FilterItem getFilter(){
        return filterRef == null ? null : filterRef.get();
    }
    
    public void applyStrength(int strength){
        if(filterRef != null){
            FilterItem filter = filterRef.get();
            if(filter != null){
                //仅设置, 不保存
                filter.setStrength(strength);
            }
        }
    }

    public void applyAndSaveStrength(int strength){
        if(filterRef != null){
            FilterItem filter = filterRef.get();
            if(filter != null){
                filter.setStrength(strength);
                saveStrength(filter.getId(), filter.getType(), strength);
            }
        }
    }

    /**
     * The given id becomes the key only for types 4, 5 and 15; other types still save under their
     * type number.
     */
    public void applyAndSaveStrengthForKey(String id, int strength){
        if(filterRef != null){
            FilterItem filter = filterRef.get();
            if(filter != null){
                filter.setStrength(strength);
                saveStrength(id, filter.getType(), strength);
            }
        }
    }

    static boolean isAltStrengthEnabled(){
        return false;
    }

}
