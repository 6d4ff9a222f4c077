/*
 * Configures the base executor for effects with the effect and extra stores, the effect update URL
 * and its own settings keys, then reads the saved version. Silent downloads in the base run only
 * for this executor, and it keeps each effect's type as parsed instead of reading detail_type.
 */
package com.draletro.beauty.style;

import com.lemon.faceu.common.config.UrlConfig;
import com.lemon.faceu.common.core.AppContext;

/**
 * 效果更新
 */

public class EffectUpdateExecutor extends BaseUpdateExecutor {
    public static boolean silentUpdateFlag = false;

    @Override
    void initialize() {
        TAG = "EffectUpdateExecutor";
        updateUrl = UrlConfig.effectUpdateUrl;
        effectStorage = AppContext.getInstance().getEffectStorage();
        groupStorage = AppContext.getInstance().getEffectGroupStorage();
        makeupEffectStorage = AppContext.getInstance().getExtraEffectStorage();
        makeupGroupStorage = AppContext.getInstance().getExtraGroupStorage();

        remoteTimestampKey = 20209;
        extraInfoKey = 20207;
        versionKey = 20204;
        lastCheckTimeKey = 20214;
        forceUpdateKey = 1011;
        resourceVersion = AppContext.getInstance().getAccount()
                .getSettings()
                .getInt(versionKey, 0);
        // Only this executor turns on silent updates.
        silentUpdateEnabled = true;
    }

    @Override
    protected void requestUpdate() {
        super.requestUpdate();
    }

    @Override
    protected boolean shouldParseDetailType() {
        return false;
    }
}
