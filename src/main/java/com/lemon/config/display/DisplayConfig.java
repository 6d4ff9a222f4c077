package com.lemon.config.display;

import com.lemon.faceu.common.core.AppContext;

/**
 * Display switches of the app (which buttons and entries show), kept in the device settings as
 * "display_config_<name>" = 1 / 0; a switch nobody set is on.
 */
public final class DisplayConfig {
    public static final DisplayConfig INSTANCE = new DisplayConfig();

    private DisplayConfig() {
    }

    public boolean isEnabled(String name) {
        AppContext app = AppContext.getInstance();
        // Before the app context or its settings exist, every switch reads as on.
        if (app == null || app.getSettings() == null) {
            return true;
        }
        // Any stored value other than 1 reads as off.
        return app.getSettings().getInt("display_config_" + name, 1) == 1;
    }

    public void setEnabled(String name, boolean enabled) {
        // Unlike isEnabled there is no null check here, so this needs AppContext and its settings
        // to exist.
        AppContext.getInstance().getSettings().setInt("display_config_" + name, enabled ? 1 : 0);
    }
}
