package com.lemon.faceu.common.constants;

import com.lemon.faceu.common.config.UrlConfig;

/**
 * Server addresses read as constants; UrlConfig.setBaseUrl keeps them on its base url.
 */
public class UrlConstants {
    /** Global configuration (app config and upgrade) request. */
    public static String GLOBAL_CONFIG_URL;

    static {
        // Loading UrlConfig fills the fields from its base url.
        UrlConfig.getBaseUrl();
    }
}
