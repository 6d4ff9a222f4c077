/*
 * Stores string values by key in a key/value table, with a write-back cache in front. Setters only
 * put into the cache; the cache hands queued events to cacheWriter, which opens one transaction in
 * preWrite, upserts or deletes each key in write and commits in postWrite. Getters check the cache
 * first and fall back to the table, caching what they find. Long and int values are kept as
 * decimal strings and parsed on read, and int keys become their decimal string, so key 5 and "5"
 * name the same entry.
 */
package com.lemon.faceu.common.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.Locale;

abstract public class KeyConfigStorageBase extends ConfigStorage {
    // Writes queued cache events to the database inside a single transaction.
    WriteBackCache.Writer cacheWriter = new WriteBackCache.Writer<String, String>()
    {
        // Non-null only between preWrite and postWrite; it also marks whether a transaction is
        // open.
        SQLiteDatabase database;

        @Override
        public boolean preWrite()
        {
            Logger.d("KeyConfigStorageBase", "preWrite");
            boolean b = false;
            if (null == database)
            {
                b = true;
                database = dbHelper.getWritableDatabase();
                database.beginTransaction();
            }
            return b;
        }

        @Override
        public void write(WriteBackCache<String, String> cache, WriteBackCache.Event<String, String> event)
        {
            int op = event.opType;
            if (1 == op)
            {
                // update or insert
                String sql = String.format(Locale.ENGLISH, "select * from %s where %s=?",
                        tableName, "key");
                // The key is turned into a string with "" + event.key, so a null key becomes the
                // text "null".
                Cursor cursor = database.rawQuery(sql, new String[]{"" + event.key});
                boolean exist = cursor.moveToFirst();
                cursor.close();

                ContentValues values = new ContentValues();
                values.put("key", event.key);
                values.put("value", event.values);
                if (exist)
                {
                    database.update(tableName, values, "key=?", new String[]{"" + event.key});
                } else
                {
                    database.insert(tableName, null, values);
                }
            } else if (2 == op)
            {
                // delete from db
                database.delete(tableName, "key=?", new String[]{"" + event.key});
            }
        }


        @Override
        public void postWrite()
        {
            Logger.d("KeyConfigStorageBase","postWrite");
            if (null != database)
            {
                database.setTransactionSuccessful();
                database.endTransaction();
                database = null;
            }
        }
    };

    SQLiteOpenHelper dbHelper;
    String tableName;

    /**
     * Built in the constructor on the work handler's looper, with cacheWriter as its writer.
     */
    WriteBackCache<String, String> cache;

    /**
     * cacheWriter is a field initializer, so it exists before the cache is built here; it reads
     * dbHelper and tableName only when its methods run, after both are assigned.
     */
    public KeyConfigStorageBase(SQLiteOpenHelper dbHelper, String tableName)
    {
        super(dbHelper,tableName);
        this.dbHelper = dbHelper;
        this.tableName = tableName;
        cache = new WriteBackCache<String, String>(cacheWriter, AppContext.getInstance().getWorkHandler().getLooper(), 40);
    }

    @Override
    public void close()
    {
        cache.flush(true);
        dbHelper = null;
    }

    @Override
    public void setLong(int key, long value)
    {
        this.setString(key, String.valueOf(value));
    }

    /**
     * Example: a stored "42" gives 42; an empty value returns defValue, and a non-numeric one such
     * as "4x" is logged and also returns defValue.
     */
    @Override
    public long getLong(int key, long defValue)
    {
        String val = this.getString(key);

        if (!StringUtils.isEmpty(val))
        {
            try
            {
                defValue = Long.parseLong(val);
            } catch (Exception e)
            {
                Logger.e("KeyConfigStorageBase", "parse long failed: " + e.getMessage());
            }
        }

        return defValue;

    }

    public void setLong(String key, long value)
    {
        this.setString(key, String.valueOf(value));
    }

    public long getLong(String key, long defValue)
    {
        String val = this.getString(key);

        if (!StringUtils.isEmpty(val))
        {
            try
            {
                defValue = Long.parseLong(val);
            } catch (Exception e)
            {
                Logger.e("KeyConfigStorageBase", "parse long failed: " + e.getMessage());
            }
        }

        return defValue;
    }

    @Override
    public void setInt(int key, int value)
    {
        this.setString(key, String.valueOf(value));
    }

    /**
     * Works like getLong, but a value outside int range such as "3000000000" also fails to parse
     * and falls back to defValue.
     */
    @Override
    public int getInt(int key, int defValue)
    {
        String val = this.getString(key);

        if (!StringUtils.isEmpty(val))
        {
            try
            {
                defValue = Integer.parseInt(val);
            } catch (Exception e)
            {
                Logger.e("KeyConfigStorageBase", "parse int failed: " + e);
            }
        }

        return defValue;
    }

    public void setInt(String key, int value)
    {
        this.setString(key, String.valueOf(value));
    }

    public int getInt(String key, int defValue)
    {
        String val = this.getString(key);

        if (!StringUtils.isEmpty(val))
        {
            try
            {
                defValue = Integer.parseInt(val);
            } catch (Exception e)
            {
                Logger.e("KeyConfigStorageBase", "parse int failed: " + e);
            }
        }

        return defValue;
    }

    @Override
    public void setString(int key, String val)
    {
        String strKey = String.valueOf(key);
        cache.put(strKey, val);
    }

    @Override
    public String getString(int key, String defValue)
    {
        String val = this.getString(key);
        return StringUtils.isEmpty(val)
                ? defValue
                : val;
    }

    public void setString(String key, String val)
    {
        cache.put(key, val);
    }

    public String getString(String key, String defValue)
    {
        String val = this.getString(key);
        return StringUtils.isEmpty(val)
                ? defValue
                : val;
    }

    @Override
    public String getString(int key)
    {
        String strKey = String.valueOf(key);
        String val = cache.get(strKey);

        if (val == null)
        {
            val = this.getStringFromDb(strKey);
            if (null != val)
            {
                cache.put(strKey, val);
            }
        }

        return val;
    }

    public String getString(String key)
    {
        String val = cache.get(key);

        if (val == null)
        {
            val = this.getStringFromDb(key);
            if (null != val)
            {
                cache.put(key, val);
            }
        }

        return val;
    }

    @Override
    public void flush()
    {
        cache.flush(true);
    }

    @Override
    String getStringFromDb(int key)
    {
        String val = null;
        Cursor cursor = null;

        try
        {
            String sql = "select * from %s where %s=%d";
            sql = String.format(Locale.ENGLISH, sql, tableName, "key", key);

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst())
            {
                val = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception e)
        {
            Logger.e("KeyConfigStorageBase", "qureyFromDb(int) failed: " + e.getMessage());
        } finally
        {
            if (null != cursor)
            {
                cursor.close();
            }

        }
        return val;
    }

    String getStringFromDb(String key)
    {
        String val = null;
        Cursor cursor = null;

        try
        {
            String sql = "select * from %s where %s=?";

            sql = String.format(Locale.ENGLISH, sql, tableName, "key");

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{String.valueOf(key)});

            if (cursor.moveToFirst())
            {
                val = cursor.getString(cursor.getColumnIndex("value"));
            }
        } catch (Exception e)
        {
            Logger.e("KeyConfigStorageBase", "qureyFromDb(String) failed: " + e.getMessage());
        } finally
        {
            if (cursor != null) cursor.close();
        }

        return val;
    }
}
