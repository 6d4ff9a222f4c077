package com.lemon.faceu.common.upgrade;

import com.lemon.faceu.common.core.AppContext;

/**
 * Keeps the last upgrade info the server sent (its JSON text) in the device settings.
 */
public class UpgradeInfoStorage {
    static final String KEY_UPGRADE_INFO = "sys_upgrade_info";

    public void save(String info) {
        AppContext.getInstance().getSettings().setString(KEY_UPGRADE_INFO, info);
        // Flushed right after the write, the same way UpgradeHelper stores its settings.
        AppContext.getInstance().getSettings().flush();
    }
}
