/*
 * Holds one process-wide listener for config updates, created lazily from the first Context it is
 * given; each update is only logged.
 */
package com.draletro.beauty.stats;

import android.content.Context;

import com.lemon.faceu.sdk.utils.Logger;
import com.ss.android.common.applog.AppLog;

/**
 * 消息配置管理
 */
public class MessageConfigManager implements AppLog.ConfigUpdateListener {

    private static MessageConfigManager sInstance;
    private Context mContext;

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static MessageConfigManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessageConfigManager(context);
        }
        return sInstance;
    }

    private MessageConfigManager(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void onConfigUpdate() {
        Logger.d("MessageConfig", "onConfigUpdate() called");
    }
}
