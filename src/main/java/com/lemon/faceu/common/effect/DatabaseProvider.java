package com.lemon.faceu.common.effect;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Hands out the database an effect or group store works on.
 */
public interface DatabaseProvider {
    SQLiteDatabase getWritableDatabase();

    SQLiteDatabase getReadableDatabase();

    /**
     * A provider over an open helper.
     */
    static DatabaseProvider of(final SQLiteOpenHelper helper) {
        // Every call goes straight to the helper, so the database opens lazily on first use, and
        // the helper returns the same open database while it stays open.
        return new DatabaseProvider() {
            @Override
            public SQLiteDatabase getWritableDatabase() {
                return helper.getWritableDatabase();
            }

            @Override
            public SQLiteDatabase getReadableDatabase() {
                return helper.getReadableDatabase();
            }
        };
    }
}
