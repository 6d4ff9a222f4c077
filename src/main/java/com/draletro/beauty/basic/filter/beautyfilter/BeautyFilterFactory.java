/*
 * Builds fixed lists of local face-reshaping and makeup effects as EffectInfo objects, and maps an
 * effect id to its drawable icon. Face effects use ids 90002 to 90014 and makeup effects use 201
 * to 204. The icon lookups switch on these same ids, so adding an effect means adding an entry to
 * a list builder and a case to each matching switch. Each list is rebuilt from scratch on every
 * call, reading display names through the given Context, and no state is kept between calls.
 */
package com.draletro.beauty.basic.filter.beautyfilter;

import android.content.Context;

import com.lemon.faceu.common.effect.EffectInfo;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so each method's result depends only on its arguments and the app resources.
 */
public class BeautyFilterFactory {

    /**
     * Returns a new mutable ArrayList of 13 face effects on each call, so a caller may reorder or
     * edit it without changing later results. The list keeps insertion order, which starts 90004,
     * 90005, 90012 and is not sorted by id.
     */
    private static List<EffectInfo> createFaceFilterList(Context context) {
        List<EffectInfo> list = new ArrayList<>();
        EffectInfo effectInfo90004 = new EffectInfo();
        effectInfo90004.setId(90004L);
        effectInfo90004.setDisplayName(context.getString(R.string.str_local_filter_big_face));
        list.add(effectInfo90004);

        EffectInfo effectInfo90005 = new EffectInfo();
        effectInfo90005.setId(90005L);
        effectInfo90005.setDisplayName(context.getString(R.string.str_local_filter_thin_nose));
        list.add(effectInfo90005);

        EffectInfo effectInfo90012 = new EffectInfo();
        effectInfo90012.setId(90012L);
        effectInfo90012.setDisplayName(context.getString(R.string.str_local_filter_thin_cheekbone));
        list.add(effectInfo90012);

        EffectInfo effectInfo90013 = new EffectInfo();
        effectInfo90013.setId(90013L);
        effectInfo90013.setDisplayName(context.getString(R.string.str_local_filter_thin_mandible));
        list.add(effectInfo90013);

        EffectInfo effectInfo90003 = new EffectInfo();
        effectInfo90003.setId(90003L);
        effectInfo90003.setDisplayName(context.getString(R.string.str_local_filter_samll_face));
        list.add(effectInfo90003);

        EffectInfo effectInfo90002 = new EffectInfo();
        effectInfo90002.setId(90002L);
        effectInfo90002.setDisplayName(context.getString(R.string.str_local_filter_cut_face));
        list.add(effectInfo90002);

        EffectInfo effectInfo90008 = new EffectInfo();
        effectInfo90008.setId(90008L);
        effectInfo90008.setDisplayName(context.getString(R.string.str_local_filter_long_nose));
        list.add(effectInfo90008);

        EffectInfo effectInfo90006 = new EffectInfo();
        effectInfo90006.setId(90006L);
        effectInfo90006.setDisplayName(context.getString(R.string.str_local_filter_jaw));
        list.add(effectInfo90006);

        EffectInfo effectInfo90007 = new EffectInfo();
        effectInfo90007.setId(90007L);
        effectInfo90007.setDisplayName(context.getString(R.string.str_local_filter_forehead));
        list.add(effectInfo90007);

        EffectInfo effectInfo90011 = new EffectInfo();
        effectInfo90011.setId(90011L);
        effectInfo90011.setDisplayName(context.getString(R.string.str_local_filter_eye_corners));
        list.add(effectInfo90011);

        EffectInfo effectInfo90009 = new EffectInfo();
        effectInfo90009.setId(90009L);
        effectInfo90009.setDisplayName(context.getString(R.string.str_local_filter_mouth));
        list.add(effectInfo90009);

        EffectInfo effectInfo90014 = new EffectInfo();
        effectInfo90014.setId(90014L);
        effectInfo90014.setDisplayName(context.getString(R.string.str_local_filter_shrunk));
        list.add(effectInfo90014);

        EffectInfo effectInfo90010 = new EffectInfo();
        effectInfo90010.setId(90010L);
        effectInfo90010.setDisplayName(context.getString(R.string.str_local_filter_mouth_corners));
        list.add(effectInfo90010);

        // Runs after all entries are added, so every face effect gets selectable set to true and
        // level 3. A new entry added above gets both settings without its own setter calls.
        for (EffectInfo filterInfo : list) {
            filterInfo.selectable = true;
            filterInfo.setLevel(3);
        }

        return list;
    }

    /**
     * Returns the disabled icon for a makeup id. When isBlackTipOpen is true it picks the drawable
     * without "_w", and when false it picks the "_w" variant. The accepted ids, 201 to 204, are
     * exactly those for which isMakeupType returns true, so checking that first avoids the
     * exception.
     */
    public static int getMakeupDisabledIconRes(long id, boolean isBlackTipOpen) {
        int resInt;
        // The long id is narrowed to int, which keeps its low 32 bits. For example, 4294967497
        // (2^32 + 201) becomes 201 and is treated like 201; the other switches cast the same way.
        switch ((int) id) {
            case 201:
                resInt = isBlackTipOpen ? R.drawable.ic_lipstick_disable : R.drawable.ic_lipstick_w_disable;
                break;
            case 202:
                resInt = isBlackTipOpen ? R.drawable.ic_conture_disable : R.drawable.ic_conture_w_disable;
                break;
            case 203:
                resInt = isBlackTipOpen ? R.drawable.ic_blusher_disable : R.drawable.ic_blusher_w_disable;
                break;
            case 204:
                resInt = isBlackTipOpen ? R.drawable.ic_eyebrows_disable : R.drawable.ic_eyebrows_w_disable;
                break;
            // Any other id, including a face id such as 90004, throws IllegalArgumentException
            // instead of returning a fallback.
            default:
                throw new IllegalArgumentException("type not support!");
        }

        return resInt;
    }

    public static boolean isMakeupType(long id) {
        switch ((int) id) {
            case 201:
            case 202:
            case 203:
            case 204:
                return true;
            default:
                return false;
        }
    }

    /**
     * The test here is negated compared with the makeup method: false gives the "_w_n" icon and
     * true gives the "bg_fullscreen" drawable. It covers face ids 90001 to 90014 and makeup ids
     * 201 to 204.
     */
    public static int getFilterIconRes(long id, boolean isBlackTipOpen) {
        // Stays -1 for any id without a case, such as 90015 or 0. No exception is thrown, so
        // callers must check for -1 before using the value as a resource.
        int resId = -1;
        switch ((int) id) {
            // 90001 has an icon here but no entry in createFaceFilterList, so findFilterById
            // returns null for it.
            case 90001:
                resId = !isBlackTipOpen ? R.drawable.ic_thinface_w_n : R.drawable.bg_fullscreen_thinface;
                break;
            case 90002:
                resId = !isBlackTipOpen ? R.drawable.ic_width_w_n : R.drawable.bg_fullscreen_cut_face;
                break;
            case 90003:
                resId = !isBlackTipOpen ? R.drawable.ic_small_w_n : R.drawable.bg_fullscreen_small_face;
                break;
            case 90004:
                resId = !isBlackTipOpen ? R.drawable.ic_bigeye_w_n : R.drawable.bg_fullscreen_bigeye;
                break;
            case 90005:
                resId = !isBlackTipOpen ? R.drawable.ic_nose_w_n : R.drawable.bg_fullscreen_nose;
                break;
            case 90006:
                resId = !isBlackTipOpen ? R.drawable.ic_chin_w_n : R.drawable.bg_fullscreen_chin;
                break;
            case 90007:
                resId = !isBlackTipOpen ? R.drawable.ic_forehead_w_n : R.drawable.bg_fullscreen_forehead;
                break;
            case 90008:
                resId = !isBlackTipOpen ? R.drawable.ic_longnose_w_n : R.drawable.bg_fullscreen_longnose;
                break;
            case 90009:
                resId = !isBlackTipOpen ? R.drawable.ic_mouth_w_n : R.drawable.bg_fullscreen_mouth;
                break;
            case 90010:
                resId = !isBlackTipOpen ? R.drawable.ic_smile_w_n : R.drawable.bg_fullscreen_smile;
                break;
            case 90011:
                resId = !isBlackTipOpen ? R.drawable.ic_corner_w_n : R.drawable.bg_fullscreen_corner;
                break;
            case 90012:
                resId = !isBlackTipOpen ? R.drawable.ic_cheekbones_w_n : R.drawable.bg_fullscreen_thin_cheekbone;
                break;
            case 90013:
                resId = !isBlackTipOpen ? R.drawable.ic_thin_w_n : R.drawable.bg_fullscreen_thin_mandible;
                break;
            case 90014:
                resId = !isBlackTipOpen ? R.drawable.ic_philtrum_w_n : R.drawable.bg_fullscreen_shrunk;
                break;
            case 201:
                resId = !isBlackTipOpen ? R.drawable.ic_lipstick_w_n : R.drawable.bg_fullscreen_lipstick;
                break;
            case 202:
                resId = !isBlackTipOpen ? R.drawable.ic_trimming_w_n : R.drawable.bg_fullscreen_trimming;
                break;
            case 203:
                resId = !isBlackTipOpen ? R.drawable.ic_blush_w_n : R.drawable.bg_fullscreen_blush;
                break;
            case 204:
                resId = !isBlackTipOpen ? R.drawable.ic_eyebrow_w_n : R.drawable.bg_fullscreen_eyebrow;
                break;
        }
        return resId;
    }

    /**
     * Public access to the face list; like createFaceFilterList, it returns a fresh list on every
     * call.
     */
    public static List<EffectInfo> getFaceFilters(Context context) {
        return createFaceFilterList(context);
    }

    /**
     * Builds the four makeup effects in the order 201, 203, 202, 204, which is not id order. It
     * applies the same selectable and level 3 settings as the face list and returns a new list on
     * each call.
     */
    public static List<EffectInfo> getMakeupFilters(Context context) {
        List<EffectInfo> list = new ArrayList<>();
        EffectInfo effectInfo_201 = new EffectInfo();
        effectInfo_201.setId(201L);
        effectInfo_201.setDisplayName(context.getString(R.string.str_local_makeups_tipstick));
        list.add(effectInfo_201);

        EffectInfo effectInfo_203 = new EffectInfo();
        effectInfo_203.setId(203L);
        effectInfo_203.setDisplayName(context.getString(R.string.str_local_makeups_blush));
        list.add(effectInfo_203);

        EffectInfo effectInfo_202 = new EffectInfo();
        effectInfo_202.setId(202L);
        effectInfo_202.setDisplayName(context.getString(R.string.str_local_makeups_trimming));
        list.add(effectInfo_202);

        EffectInfo effectInfo_204 = new EffectInfo();
        effectInfo_204.setId(204L);
        effectInfo_204.setDisplayName(context.getString(R.string.str_local_makeups_eyebrow));
        list.add(effectInfo_204);

        for (EffectInfo filterInfo : list) {
            filterInfo.selectable = true;
            filterInfo.setLevel(3);
        }

        return list;
    }

    /**
     * Does a linear search over a freshly built face list, so each call creates 13 objects and
     * reads 13 strings. The returned match is a new object that no other list shares. Makeup ids
     * 201 to 204 are not searched, so they return null, as does any unknown id.
     */
    public static EffectInfo findFilterById(Context context, long id) {
        List<EffectInfo> filters = getFaceFilters(context);
        for (EffectInfo filter : filters) {
            if (filter.getId() == id) {
                return filter;
            }
        }
        return null;
    }
}
