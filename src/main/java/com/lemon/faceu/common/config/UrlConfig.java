package com.lemon.faceu.common.config;

import com.lemon.faceu.common.constants.UrlConstants;

/**
 * Addresses of the app's server. They all hang off one base url, which defaults to the system
 * property "app.server.base" (or a loopback address) and is set by whoever starts the server
 * through setBaseUrl, before the callers read the fields.
 */
public class UrlConfig {
    public static final String BASE_URL_PROPERTY = "app.server.base";

    private static String baseUrl;

    /** Catalogue update of effects and filters (POST). */
    public static String effectUpdateUrl;
    /** Folder the effect zips and icons are fetched from, when the catalogue gives no prefix. */
    public static String effectResourcePrefix;

    static {
        setBaseUrl(System.getProperty(BASE_URL_PROPERTY, "http://127.0.0.1:8765/"));
    }

    public static synchronized void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url : url + "/";
        effectUpdateUrl = baseUrl + "effect/update";
        effectResourcePrefix = baseUrl + "effects/";
        UrlConstants.GLOBAL_CONFIG_URL = baseUrl + "config/global";
        logUploadUrl = baseUrl + "upload/log";
    }

    public static synchronized String getBaseUrl() {
        return baseUrl;
    }

    /** Where log archives and feedback log notices are posted (POST). */
    public static String logUploadUrl;
}
