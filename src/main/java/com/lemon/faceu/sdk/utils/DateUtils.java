package com.lemon.faceu.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the log files name them ({@code yyyyMMdd}) and as log uploads stamp them.
 */
public class DateUtils {
    private static final String LOG_DATE = "yyyyMMdd";

    public static String formatLogDate(Date date) {
        // A new format on each call because SimpleDateFormat is not thread-safe; Locale.US keeps
        // ASCII digits.
        return new SimpleDateFormat(LOG_DATE, Locale.US).format(date);
    }

    /**
     * The date in a log file name {@code <prefix><yyyyMMdd>.<ext>}, or null when the name has none.
     */
    public static Date parseLogDate(String prefix, String fileName) {
        // The eight characters right after the prefix must be the date; a name too short for them
        // gives null.
        if (fileName == null || !fileName.startsWith(prefix)
                || fileName.length() < prefix.length() + LOG_DATE.length()) {
            return null;
        }
        String date = fileName.substring(prefix.length(), prefix.length() + LOG_DATE.length());
        try {
            SimpleDateFormat format = new SimpleDateFormat(LOG_DATE, Locale.US);
            // Strict parsing rejects values such as month 13 instead of rolling them over.
            format.setLenient(false);
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
