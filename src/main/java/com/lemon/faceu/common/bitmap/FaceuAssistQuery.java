/*
 * Reads string values by key from a content provider at a fixed authority. queryValue asks for the
 * "value" column of rows matching key=? and returns the first row's value. It returns null when
 * the provider is absent, returns no rows or throws. queryAssistValue supplies the application
 * context to that query. isProviderAvailable runs the same query with no selection and reports
 * whether at least one row comes back.
 */
package com.lemon.faceu.common.bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lemon.faceu.common.core.AppContext;

public class FaceuAssistQuery {

    private static final String AUTHORITY = "com.lemon.faceuassist.provider";
    private static final String TAG = "FaceuAssistQuery";

    /**
     * @param context context
     * @param key 键
     * @return value/null
     */
    @Nullable
    public static String queryValue(@NonNull Context context, @NonNull String key) {
        String value = null;
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Uri.parse("content://" + AUTHORITY), new String[]{"value"}, "key=?", new String[]{key}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(cursor.getColumnIndex("value"));
                }
                cursor.close();
            }
            return value;
        } catch (Exception e) {
            Log.w(TAG, "query failed, " + e.getMessage());
        }
        return value;
    }

    public static String queryAssistValue(@NonNull String key) {
        if (!AppContext.isInitialized()) {
            // Returns "" rather than null, so callers can tell the uninitialized case from a
            // missing value.
            return "";
        }

        return queryValue(AppContext.getInstance().getContext(), key);
    }

    public static boolean isProviderAvailable(@NonNull Context context) {
        boolean isOk = false;
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Uri.parse("content://" + AUTHORITY), new String[]{"value"}, null, null, null);
            if (cursor != null) {
                isOk = cursor.moveToFirst();
                cursor.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "query failed, " + e.getMessage());
        }
        return isOk;
    }
}
