package com.lemon.faceu.sdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding of header and query values.
 */
public class EncodeUtils {
    /** UTF-8 URL encoding; "" for null. */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Spaces become '+'. UTF-8 is always present in Java, so the catch does not run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
