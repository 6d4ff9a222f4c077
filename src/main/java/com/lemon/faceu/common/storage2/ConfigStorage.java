/*
 * Declares a key/value store addressed by integer keys: typed setters, getters that take a
 * default, flush and close. getStringFromDb is package-private, so only classes in this package
 * can override or call it.
 */
package com.lemon.faceu.common.storage2;

import android.database.sqlite.SQLiteOpenHelper;

/**
 * A key/value store kept in one table of a database.
 */
public abstract class ConfigStorage {
    public ConfigStorage(SQLiteOpenHelper dbHelper, String tableName) {
    }

    public abstract void close();

    public abstract void setLong(int key, long value);

    public abstract long getLong(int key, long defValue);

    public abstract void setInt(int key, int value);

    public abstract int getInt(int key, int defValue);

    public abstract void setString(int key, String value);

    public abstract String getString(int key, String defValue);

    public abstract String getString(int key);

    public abstract void flush();

    abstract String getStringFromDb(int key);
}
