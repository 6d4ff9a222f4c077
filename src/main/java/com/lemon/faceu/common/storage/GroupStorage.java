/*
 * Persists one catalogue's style groups in a table whose name the caller chooses, so several
 * catalogues can live in one database. insertInTransaction wipes the table and writes the given
 * groups with a running sort index, storing each group's item ids as one semicolon-terminated
 * string. getAll reads the rows back ordered by that index and splits the string into ids again,
 * so both sides must keep this format.
 */
package com.lemon.faceu.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.effect.DatabaseProvider;
import com.lemon.faceu.common.effect.StyleGroup;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups of one catalogue, in the order the server sent them, in a table of their own.
 */
public class GroupStorage {
    private static final String TAG = "GroupStorage";

    private final String tableName;
    private final DatabaseProvider databaseProvider;

    public GroupStorage(DatabaseProvider databaseProvider, String tableName) {
        this.databaseProvider = databaseProvider;
        this.tableName = tableName;
        // The table name is concatenated into the SQL, so it must be a valid identifier. IF NOT
        // EXISTS keeps existing rows each time a storage is constructed.
        databaseProvider.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                + " (id INTEGER PRIMARY KEY, sort INTEGER, name TEXT, icon_url TEXT,"
                + " selected_icon_url TEXT, group_type INTEGER, filter_id INTEGER, items TEXT)");
    }

    public DatabaseProvider getDatabaseProvider() {
        return databaseProvider;
    }

    /**
     * All groups in their saved order, each with its item ids; effects are not loaded.
     */
    public List<StyleGroup> getAll() {
        List<StyleGroup> groups = new ArrayList<>();
        SQLiteDatabase db = databaseProvider.getReadableDatabase();
        // Ordering by sort restores the order in which the groups were inserted.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " ORDER BY sort", null);
        try {
            while (cursor.moveToNext()) {
                StyleGroup group = new StyleGroup();
                group.setId(cursor.getLong(cursor.getColumnIndex("id")));
                group.name = cursor.getString(cursor.getColumnIndex("name"));
                group.iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
                group.selectedIconUrl = cursor.getString(cursor.getColumnIndex("selected_icon_url"));
                group.groupType = cursor.getInt(cursor.getColumnIndex("group_type"));
                group.setFilterId(cursor.getLong(cursor.getColumnIndex("filter_id")));
                List<Long> items = new ArrayList<>();
                // "12;7;" splits into "12" and "7", since split drops the trailing empty part. An
                // empty string yields one empty part, which the length check skips. A malformed id
                // makes parseLong throw out of getAll.
                String text = cursor.getString(cursor.getColumnIndex("items"));
                if (text != null) {
                    for (String part : text.split(";")) {
                        if (part.length() > 0) {
                            items.add(Long.parseLong(part));
                        }
                    }
                }
                group.setItems(items);
                groups.add(group);
            }
        } finally {
            cursor.close();
        }
        return groups;
    }

    /**
     * Replaces the stored groups by the given ones in one transaction. An empty list keeps the
     * stored groups; an error rolls back and is only logged.
     */
    public void insertInTransaction(SQLiteDatabase db, List<StyleGroup> groups) {
        // Returns before the delete, so a null or empty answer leaves the stored groups untouched.
        if (groups == null || groups.size() == 0) {
            return;
        }
        db.beginTransaction();
        try {
            // The delete and the inserts commit together, so the table never keeps a half-written
            // list.
            db.delete(tableName, null, null);
            int sort = 0;
            for (StyleGroup group : groups) {
                ContentValues values = new ContentValues();
                values.put("id", group.getId());
                // Indices start at 0 in list order: groups A, B, C get sort 0, 1, 2.
                values.put("sort", sort++);
                values.put("name", group.name);
                values.put("icon_url", group.iconUrl);
                values.put("selected_icon_url", group.selectedIconUrl);
                values.put("group_type", group.groupType);
                values.put("filter_id", group.getFilterId());
                StringBuilder items = new StringBuilder();
                for (Long id : group.getItems()) {
                    // Each id is followed by ';'; a group with no items stores "".
                    items.append(id).append(';');
                }
                values.put("items", items.toString());
                // With REPLACE, a group id that appears twice in the list keeps only the later row
                // and its sort.
                db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Reached only after every insert succeeded. On an exception endTransaction rolls
            // back, and the old groups remain.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "insert groups into " + tableName + " failed", e);
        } finally {
            db.endTransaction();
        }
    }
}
