/*
 * Reports which effect is selected for each category. It reads ';'-separated id lists from app
 * settings (the default list under key 28) and account settings (makeup, style and key 20158), and
 * looks each id up in effect storage. Effect types map to fixed Chinese category names.
 * collectSelectedNames fills a category-to-value map for every category, and defaultNamesByType
 * does the same for one type's defaults. getSelectedIdByType and getSelectedVersionByType return
 * the first match for a type, falling back to findFilterByType when the lists hold no ids.
 */
package com.draletro.beauty.filter;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.HashMap;

/**
 * 查询当前选中的各类效果（滤镜、美颜、美妆等）
 */

public class FilterUtils {

    public static int beautyCountFirst;
    public static int beautyCountSecond;

    /**
     * 当前选中的默认滤镜（分类名称&id）和用户已设置的滤镜分类名称和id的合集
     *
     * @param filter_map
     */
    public static HashMap<String, String> collectSelectedNames(HashMap<String, String> filter_map) {

        HashMap<String, String> filter_map_temp;

        // A given map is filled in place and returned; null gets a new map.
        if (filter_map == null) {
            filter_map_temp = new HashMap<>();
        } else {
            filter_map_temp = filter_map;
        }

        String defaultData = AppContext.getInstance().getSettings().getString(28, "");//默认滤镜列表
        String userData = AppContext.getInstance().getAccount().getSettings().getString("user_makeups_select_id", "") + ";" +
                AppContext.getInstance().getAccount().getSettings().getString("user_style_select_id", "");//美妆+风格
        // Empty pieces parse to some id and are skipped when nothing is found for it.
        String collectSelectId = defaultData + ";" + userData;

        // Only when all three lists are empty, eight categories are set to 默认; others such as 修容
        // or 眼影 get no entry.
        if (StringUtils.isEmpty(collectSelectId.replace(";", ""))) {
            filter_map_temp.put("滤镜", "默认");
            filter_map_temp.put("美颜", "默认");
            filter_map_temp.put("美型", "默认");
            filter_map_temp.put("口红", "默认");
            filter_map_temp.put("腮红", "默认");
            filter_map_temp.put("眉毛", "默认");
            filter_map_temp.put("风格", "默认");
            filter_map_temp.put("美白", "默认");
        } else {
            // Pieces run in order: defaults, then makeup, then style, and a later piece of the
            // same category overwrites an earlier one. With defaults "11;12", where 12 has type 6,
            // and makeup "33" of type 6, 口红 ends as "33".
            for (String index : collectSelectId.split(";")) {
                long id = StringUtils.parseLong(index);
                EffectInfo filterInfo = AppContext.getInstance().getEffectStorage().getById(id);
                if (filterInfo != null) {
                    //do nothing
                } else {
                    // Ids missing from the main storage are looked up in the extra storage.
                    filterInfo = AppContext.getInstance().getExtraEffectStorage().getById(id);
                    if ("5000000".equals(index)) { //素颜手动new一个，用于设置风格栏目名称
                        filterInfo = new EffectInfo();
                        filterInfo.setEffectId(5000000L);
                        filterInfo.setType(15);
                    }
                    if (filterInfo == null) {
                        continue;
                    }
                }
                String cgName = "";
                // Categories with isSave set always store the id; the others store the name, or
                // the id when the name is empty. Types outside the switch are skipped.
                boolean isSave = false;//为true时存储id，否则优先存储名称
                switch (filterInfo.getType()) {
                    case 3:
                        cgName = "美颜";
                        break;
                    case 4:
                        cgName = "美型";
                        break;
                    case 5:
                        cgName = "滤镜";
                        break;
                    case 18:
                        cgName = "美白";
                        isSave = true;
                        break;
                    case 6:
                        cgName = "口红";
                        isSave = true;
                        break;
                    case 7:
                        cgName = "腮红";
                        isSave = true;
                        break;
                    case 8:
                        cgName = "眉毛";
                        isSave = true;
                        break;
                    case 9:
                        cgName = "修容";
                        isSave = true;
                        break;
                    case 10:
                        cgName = "眼影";
                        isSave = true;
                        break;
                    case 11:
                        cgName = "眼线";
                        isSave = true;
                        break;
                    case 12:
                        cgName = "染发";
                        isSave = true;
                        break;
                    case 15:
                        cgName = "风格";
                        isSave = true;
                        break;
                    default:
                        break;
                }

                if (!StringUtils.isEmpty(cgName)) {
                    String filterValue = "";
                    if (!StringUtils.isEmpty(filterInfo.getName()) && !isSave) {
                        filterValue = filterInfo.getName();
                    } else {
                        filterValue = String.valueOf(filterInfo.getEffectId());
                    }
                    filter_map_temp.put(cgName, filterValue);
                }
            }
        }
        return filter_map_temp;
    }

    /**
     * 按类型返回默认选中效果的分类名称和名称
     */
    public static HashMap<String, String> defaultNamesByType(int type) {

        // Reads only the default list and only the main storage; types 15 and 18 get no category
        // name here.
        HashMap<String, String> filter_map = new HashMap<>();
        String cgName = "";
        switch (type) {
            case 3:
                cgName = "美颜";
                break;
            case 4:
                cgName = "美型";
                break;
            case 5:
                cgName = "滤镜";
                break;
            case 6:
                cgName = "口红";
                break;
            case 7:
                cgName = "腮红";
                break;
            case 8:
                cgName = "眉毛";
                break;
            case 9:
                cgName = "修容";
                break;
            case 10:
                cgName = "眼影";
                break;
            case 11:
                cgName = "眼线";
                break;
            case 12:
                cgName = "染发";
                break;
            default:
                break;
        }

        String defaultData = AppContext.getInstance().getSettings().getString(28, "");//默认滤镜列表

        if (StringUtils.isEmpty(defaultData)) {
            filter_map.put(cgName, "默认");
        } else {
            // When several default ids share the type, the last one wins; if none match, the map
            // stays empty.
            for (String index : defaultData.split(";")) {
                long id = StringUtils.parseLong(index);
                EffectInfo filterInfo = AppContext.getInstance().getEffectStorage().getById(id);
                if (filterInfo == null) {
                    continue;
                }
                if (filterInfo.getType() == type) {
                    if (!StringUtils.isEmpty(cgName)) {
                        String str = "";
                        if (!StringUtils.isEmpty(filterInfo.getName())) {
                            str = filterInfo.getName();
                        } else {
                            str = String.valueOf(filterInfo.getEffectId());
                        }
                        filter_map.put(cgName, str);
                    }
                }

            }
        }

        return filter_map;
    }

    public static String getFilterNameById(long id) {
        EffectInfo effectInfo = AppContext.getInstance().getEffectStorage().getById(id);

        // Null when the id is not in main storage.
        if (effectInfo == null)
            return null;

        return effectInfo.getName();
    }


    /**
     *
     * 通过类型获取当前选中的 默认或用户选择的 效果ID
     *
     * @param type 效果类型
     * @return String id. {@link EffectInfo#getEffectId()}
     */
    public static String getSelectedIdByType(int type) {
        String defaultData = AppContext.getInstance().getSettings().getString(28, "");//默认滤镜列表
        String userData = AppContext.getInstance().getAccount().getSettings().getString("user_makeups_select_id", "");//美妆
        // User makeup ids come before the defaults, and the first match returns, so a user pick
        // wins; style ids are not consulted.
        String collectSelectId = userData + ";" + defaultData;

        if (StringUtils.isEmpty(collectSelectId.replace(";", ""))) {
            EffectInfo info = findFilterByType(type);
            return info != null ? String.valueOf(info.getEffectId()) : "";
        }

        for (String index : collectSelectId.split(";")) {
            long id = StringUtils.parseLong(index);
            EffectInfo filterInfo = AppContext.getInstance().getEffectStorage().getById(id);
            if (filterInfo != null && filterInfo.getType() == type) {
                // Returns the token as it appears in the settings; when no token matches, the
                // result is "".
                return index;
            }
        }

        return "";
    }

    /**
     * 通过类型获取当前选中效果的版本号
     *
     * @param type 效果类型
     */
    public static String getSelectedVersionByType(int type) {
        String defaultData = AppContext.getInstance().getSettings().getString(28, "");//默认滤镜列表
        String userData = AppContext.getInstance().getAccount().getSettings().getString("user_makeups_select_id", "");//美妆
        // Uses the same order and fallback as getSelectedIdByType, but returns the matched
        // effect's version.
        String collectSelectId = userData + ";" + defaultData;

        if (StringUtils.isEmpty(collectSelectId.replace(";", ""))) {
            EffectInfo info = findFilterByType(type);
            return info != null ? String.valueOf(info.getVersion()) : "";
        } else {
            for (String index : collectSelectId.split(";")) {
                long id = StringUtils.parseLong(index);
                EffectInfo filterInfo = AppContext.getInstance().getEffectStorage().getById(id);
                if (filterInfo != null && filterInfo.getType() == type) {
                    return String.valueOf(filterInfo.getVersion());
                }
            }
        }

        return "";
    }

    private static EffectInfo findFilterByType(int type) {
        // Scans this account list in order, skipping empty tokens, and returns the first
        // main-storage effect of the type, or null.
        String lastSelected = AppContext.getInstance().getAccount().getSettings().getString(20158, "");
        String[] idArray = lastSelected.split(";");

        for (String index : idArray) {
            if (!StringUtils.isEmpty(index)) {
                long id = StringUtils.parseLong(index);
                EffectInfo filterInfo = AppContext.getInstance().getEffectStorage().getById(id);
                if (filterInfo != null && filterInfo.getType() == type) {
                    return filterInfo;
                }
            }
        }
        return null;
    }
}
