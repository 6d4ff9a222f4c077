/*
 * Reads and writes login records in the t_login table of the app database, and keeps a guest-mode
 * flag in the app settings. Both lookups turn the first matching row into a LoginInfo and return
 * null when no row matches, the row cannot be converted, or its token is empty, so a row whose
 * token clearToken has blanked reads as logged out. findByAccount first classifies the string with
 * getAccountType to choose which column to match. saveLoginInfo inserts or updates by uid, writing
 * only the columns whose setters were called on the LoginInfo.
 */
package com.lemon.faceu.common.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.exceptions.CursorConvertException;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.regex.Pattern;

public class LoginHelper {
    // 2 for a phone number, 1 for a faceu id, 0 for anything else
    public static int getAccountType(String account) {
        byte type;
        if (isPhoneNumber(account)) {
            type = 2;
        } else {
            // The phone check runs first. After it, a string must start with a letter, followed by
            // letters, digits or underscores: "ab_1" gives 1, while "1ab" and "a-b" give 0.
            if (Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$").matcher(account).matches()) {
                type = 1;
            } else {
                type = 0;
            }
        }

        return type;
    }

    public static boolean isPhoneNumber(String account) {
        boolean result;
        if (StringUtils.isEmpty(account)) {
            result = false;
        } else {
            // The number must be exactly 11 digits with a leading 1: "13800000000" matches, but
            // "+8613800000000" and a 10-digit string do not.
            result = Pattern.compile("^(1)\\d{10}$").matcher(account).matches();
        }

        return result;
    }

    public static LoginInfo findByUid(String uid) {
        Cursor cursor = AppContext.getInstance().getDatabaseHelper().getWritableDatabase().rawQuery("select * from t_login where uid =? ", new String[]{uid});
        LoginInfo result = null;
        // Only the first row is read, since saveLoginInfo keeps at most one row per uid.
        if (cursor.moveToFirst()) {
            LoginInfo info;
            try {
                info = new LoginInfo();
                info.readCursor(cursor);
            } catch (CursorConvertException e) {
                Logger.e("LoginHelper", "CursorConvertException " + e.getMessage());
                // The early return skips the close below, so the cursor is closed here as well.
                cursor.close();
                return result;
            }

            result = info;
            // An empty token is what clearToken leaves behind, so such a row is reported as not
            // found.
            if (StringUtils.isEmpty(info.token)) {
                result = null;
            }
        }

        cursor.close();
        return result;
    }

    public static LoginInfo findByAccount(String account) {
        LoginInfo notFound = null;
        if (StringUtils.isEmpty(account)) {
            return notFound;
        } else {
            int accountType = getAccountType(account);
            if (accountType == 0) {
                return notFound;
            } else {
                String column;
                if (accountType == 2) {
                    column = "phone";
                } else {
                    column = "faceuid";
                }

                // The column name comes only from the fixed choice above, and the account is bound
                // as a parameter. NOCASE makes the match ignore letter case, so "Abc" finds a
                // stored "abc".
                Cursor cursor = AppContext.getInstance().getDatabaseHelper().getWritableDatabase().rawQuery("select * from t_login where " + column + " =? " + "COLLATE NOCASE", new String[]{account});
                LoginInfo result = notFound;
                if (cursor.moveToFirst()) {
                    LoginInfo info;
                    try {
                        info = new LoginInfo();
                        info.readCursor(cursor);
                    } catch (CursorConvertException e) {
                        Logger.e("LoginHelper", "CursorConvertException " + e.getMessage());
                        cursor.close();
                        return notFound;
                    }

                    result = info;
                    if (StringUtils.isEmpty(info.token)) {
                        result = notFound;
                    }
                }

                cursor.close();
                return result;
            }
        }
    }

    public static void saveLoginInfo(LoginInfo info) {
        SQLiteDatabase db = AppContext.getInstance().getDatabaseHelper().getWritableDatabase();
        // The uid is used only to decide between insert and update, so info must have its uid set
        // before this call.
        Cursor cursor = db.query("t_login", new String[]{"uid"}, "uid=?", new String[]{info.getUid()}, (String) null, (String) null, (String) null);
        if (!cursor.moveToFirst()) {
            // toContentValues holds only dirty columns. A LoginInfo filled by readCursor carries
            // all of them.
            long rowId = db.insert("t_login", (String) null, info.toContentValues());
            Logger.i("LoginHelper", "setLoginInfo insert, ret: %d", new Object[]{rowId});
        } else {
            long updated = db.update("t_login", info.toContentValues(), "uid= ?", new String[]{info.getUid()});
            Logger.i("LoginHelper", "setLoginInfo update, ret: %d", new Object[]{updated});
        }

        cursor.close();
    }

    public static void clearToken(String uid) {
        SQLiteDatabase db = AppContext.getInstance().getDatabaseHelper().getWritableDatabase();
        Cursor cursor = db.query("t_login", new String[]{"uid"}, "uid=?", new String[]{uid}, (String) null, (String) null, (String) null);
        // Nothing happens when no row has this uid. The row is kept, and only its token becomes
        // empty, so the find methods then return null for it.
        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("token", "");
            db.update("t_login", values, "uid=?", new String[]{uid});
        }

        cursor.close();
    }

    public static boolean isGuestMode() {
        // The flag is stored as an int, where 1 means guest. A missing key reads as 0.
        return AppContext.getInstance().getSettings().getInt("user_is_guest_mode", 0) == 1;
    }

    public static void setGuestMode(boolean guestMode) {
        // The write-back cache makes the value visible at once and writes it to disk later.
        AppContext.getInstance().getSettings().setInt("user_is_guest_mode", guestMode ? 1 : 0);
    }
}
