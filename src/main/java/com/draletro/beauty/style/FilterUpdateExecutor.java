/*
 * Configures the base executor for filters and stores the user's chosen filter and makeup ids as
 * semicolon-joined strings in settings. Its makeup group and effect stores are the effect
 * executor's normal stores, so type 10 groups and type 15 effects from a filter response are saved
 * there.
 */
package com.draletro.beauty.style;

import com.lemon.faceu.common.config.UrlConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.storage.UpdateData;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterConfigStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜更新
 */

public class FilterUpdateExecutor extends BaseUpdateExecutor {
    public static boolean filterUpdateEnabled = true;

    public static void setFilterUpdateEnabled(boolean enabled) {
        filterUpdateEnabled = enabled;
    }

    public static boolean isFilterUpdateEnabled() {
        return filterUpdateEnabled;
    }

    @Override
    void initialize() {
        TAG = "FilterUpdateExecutor";
        updateUrl = UrlConfig.effectUpdateUrl;
        effectStorage = AppContext.getInstance().getFilterStorage();
        groupStorage = AppContext.getInstance().getFilterGroupStorage();

        makeupGroupStorage = AppContext.getInstance().getEffectGroupStorage();
        makeupEffectStorage = AppContext.getInstance().getEffectStorage();

        remoteTimestampKey = 20208;
        extraInfoKey = 20206;
        versionKey = 20205;
        lastCheckTimeKey = 20215;
        forceUpdateKey = 1012;
        resourceVersion = AppContext.getInstance().getAccount()
                .getSettings()
                .getInt(versionKey, 0);
    }

    /**
     * Joins ids with ';' and no trailing separator, so [3, 7] becomes "3;7", and writes it to
     * account settings key 20158.
     */
    public void saveEffectIds(List<Long> ids) {
        StringBuilder builder = new StringBuilder();

        for (int i=0; i<ids.size(); i++) {
            builder.append(ids.get(i));
            if (i != ids.size() -1) {
                builder.append(";");
            }
        }

        AppContext.getInstance().getAccount().getSettings().setString(20158, builder.toString());
    }

    /**
     * With nothing saved, uses each local group's filter id followed by 201, or an empty list when
     * no local data loads. Saved text is split on ';', and an id that fails to parse becomes -1.
     */
    public List<Long> loadFilterIds() {
        String content = AppContext.getInstance().getSettings().getString(28);
        List<Long> lst = new ArrayList<>();

        // 本地未保存时，取本地各分组的滤镜id
        if (StringUtils.isEmpty(content)) {
            UpdateData updateData = loadLocalData();
            if (updateData != null && updateData.getGroups() != null) {
                for (int i=0; i<updateData.getGroups().size(); i++) {
                    lst.add(updateData.getGroups().get(i).getFilterId());
                }
                lst.add(201l);
            }
        } else {
            String[] ids = content.split(";");
            for (int i=0; i<ids.length; i++) {
                lst.add(StringUtils.parseLong(ids[i], -1));
            }
        }

        return lst;
    }

    /**
     * Falls back to FilterConfigStore's default selection when nothing is saved, and returns an
     * empty list when that is empty too.
     */
    public List<Long> loadMakeupIds() {
        String content = AppContext.getInstance().getAccount().getSettings().getString("user_makeups_select_id");
        List<Long> lst = new ArrayList<>();

        if (StringUtils.isEmpty(content)) {
            content = FilterConfigStore.getDefaultSelection();
        }
        if (!StringUtils.isEmpty(content)) {
            String[] ids = content.split(";");
            for (int i=0; i<ids.length; i++) {
                lst.add(StringUtils.parseLong(ids[i],-1));
            }
        }
        return lst;
    }

    public void saveFilterIds(List<Long> ids) {
        saveIds(ids, "", 28);
    }

    public void saveMakeupIds(List<Long> ids) {
        saveIds(ids, "user_makeups_select_id", -1);
    }

    /**
     * Writes ';' after every id, so [3, 7] gives "3;7;"; String.split drops the trailing empty
     * piece, so loading returns [3, 7]. A positive sharedKey writes to app settings, otherwise the
     * string key goes to account settings, and app settings are flushed either way.
     */
    private void saveIds(List<Long> ids, String key, int sharedKey) {
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<ids.size(); i++) {
            builder.append(ids.get(i));
            builder.append(";");
        }

        if (sharedKey > 0) {
            AppContext.getInstance().getSettings().setString(sharedKey, builder.toString());
        } else {
            AppContext.getInstance().getAccount().getSettings().setString(key, builder.toString());
        }
        AppContext.getInstance().getSettings().flush();
    }
}
