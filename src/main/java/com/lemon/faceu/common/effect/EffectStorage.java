/*
 * Stores EffectInfo records in one SQLite table and keeps the most recently read ones in a pool
 * keyed by id, inherited from SnapshotPool. A subclass names the table in initTable, which the
 * constructor calls, and every query is built from tableName. getById and getByIds read rows and
 * put them into the pool. Writes through save or updateInTransaction evict the id so the next
 * getById reloads it. save also notifies listeners. The list queries read straight from the
 * database and leave the pool alone.
 */
package com.lemon.faceu.common.effect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.common.storage2.SnapshotPool;
import com.lemon.faceu.common.storage.BaseStorage;
import com.lemon.faceu.sdk.exceptions.CursorConvertException;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class EffectStorage extends SnapshotPool<Long, EffectInfo> implements BaseStorage {
    /**
     * Set by the subclass in initTable. Every statement here concatenates it, so it must hold a
     * name before ensureTable or any query runs.
     */
    protected String tableName;
    protected DatabaseProvider databaseProvider;

    public EffectStorage(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
        // This runs inside the subclass's super() call, before the subclass's own field
        // initializers. initTable can therefore rely only on fields declared here, such as
        // pooledIds, and not on subclass fields initialized in their declarations.
        initTable();
    }

    /**
     * Builds the copy with EffectInfo's copy constructor. cloneObject delegates here, so
     * overriding copyOf changes how the pool clones values.
     */
    protected EffectInfo copyOf(EffectInfo effectInfo) {
        return new EffectInfo(effectInfo);
    }

    @Override
    protected Object cloneObject(Object o) {
        return copyOf((EffectInfo) o);
    }

    public DatabaseProvider getDatabaseProvider() {
        return databaseProvider;
    }

    protected abstract void initTable();

    /**
     * Creates the table named by tableName when the database doesn't have it yet.
     */
    protected void ensureTable() {
        // IF NOT EXISTS makes repeated calls harmless. An existing table keeps its columns even if
        // EffectInfo.COLUMNS has changed.
        databaseProvider.getWritableDatabase().execSQL(
                "CREATE TABLE IF NOT EXISTS " + tableName + " (" + EffectInfo.COLUMNS + ")");
    }

    /**
     * Records every key passed through putToPool so releaseCache can evict exactly those. It is
     * only touched inside methods synchronized on this.
     */
    private final Set<Long> pooledIds = new HashSet<>();

    @Override
    public synchronized void putToPool(Long key, EffectInfo value) {
        super.putToPool(key, value);
        pooledIds.add(key);
    }

    @Override
    public synchronized void releaseCache() {
        // Removes each tracked id from the pool, then empties the set, so a second call does
        // nothing until new ids are pooled.
        for (Long id : pooledIds) {
            removeFromPool(id);
        }
        pooledIds.clear();
    }

    /**
     * Uses the caller's database, so it can run inside a transaction the caller already opened. A
     * row that readFromCursor rejects is logged and skipped, so the list can be shorter than the
     * table. An empty table gives an empty list.
     */
    public List<EffectInfo> queryAll(SQLiteDatabase db) {
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s", tableName);
        Cursor cursor = db.rawQuery(sql, null);

        List<EffectInfo> infoList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                EffectInfo effectInfo = new EffectInfo();
                try {
                    effectInfo.readFromCursor(cursor);
                    infoList.add(effectInfo);
                } catch (CursorConvertException e) {
                    Logger.e("IEffectStorageV2", "convert failed, " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return infoList;
    }

    /**
     * Returns new objects for rows whose auto_update column equals 3, read with the same
     * skip-on-failure loop as queryAll. The pool is neither checked nor filled.
     */
    public List<EffectInfo> queryAutoUpdateFlagged() {
        SQLiteDatabase db = databaseProvider.getReadableDatabase();
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d", tableName,
                "auto_update", 3);
        Cursor cursor = db.rawQuery(sql, null);

        List<EffectInfo> infoList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                EffectInfo effectInfo = new EffectInfo();
                try {
                    effectInfo.readFromCursor(cursor);
                    infoList.add(effectInfo);
                } catch (CursorConvertException e) {
                    Logger.e("IEffectStorageV2", "convert failed, " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return infoList;
    }

    /**
     * Same as queryAutoUpdateFlagged, except that it matches rows whose auto_update column equals
     * 2.
     */
    public List<EffectInfo> queryAutoUpdateNotified() {
        SQLiteDatabase db = databaseProvider.getReadableDatabase();
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d", tableName,
                "auto_update", 2);
        Cursor cursor = db.rawQuery(sql, null);

        List<EffectInfo> infoList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                EffectInfo effectInfo = new EffectInfo();
                try {
                    effectInfo.readFromCursor(cursor);
                    infoList.add(effectInfo);
                } catch (CursorConvertException e) {
                    Logger.e("IEffectStorageV2", "convert failed, " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        return infoList;
    }

    /**
     * Matches rows whose use_status column equals 2, the same rows deleteOffline removes.
     */
    public List<EffectInfo> queryInUse() {
        SQLiteDatabase db = databaseProvider.getReadableDatabase();
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d", tableName,
                "use_status", 2);
        Cursor cursor = db.rawQuery(sql, null);

        List<EffectInfo> infoList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                EffectInfo effectInfo = new EffectInfo();
                try {
                    effectInfo.readFromCursor(cursor);
                    infoList.add(effectInfo);
                } catch (CursorConvertException e) {
                    Logger.e("IEffectStorageV2", "convert failed, " + e.getMessage());
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return infoList;
    }

    public boolean deleteOffline() {
        SQLiteDatabase db = databaseProvider.getWritableDatabase();
        // Returns true when at least one row was deleted. The pool is not touched, so getById
        // still returns a previously cached entry for a deleted id until it is evicted.
        int ret = db.delete(tableName, "use_status=?", new String[]{String.valueOf(2)});
        Logger.i("IEffectStorageV2", "delete DownLine data FromDb");
        return ret != 0;
    }

    public void updateList(List<EffectInfo> infoList) {
        // An empty list returns before a writable database is opened.
        if (infoList.size() == 0) {
            return;
        }
        SQLiteDatabase db = databaseProvider.getWritableDatabase();
        updateInTransaction(db, infoList);
    }

    public void updateInTransaction(SQLiteDatabase db, List<EffectInfo> infoList) {
        if (infoList.size() == 0) {
            return;
        }

        // All updates share one transaction. If any update throws, the exception is logged and
        // setTransactionSuccessful is skipped, so endTransaction rolls back every update in the
        // list.
        db.beginTransaction();
        try {
            for (EffectInfo info : infoList) {
                ContentValues values = info.toContentValues();
                // An EffectInfo with no values to write issues no UPDATE but is still evicted
                // below.
                if (values.size() > 0) {
                    // Only changes an existing row with that id and never inserts, so an id
                    // missing from the table is silently left out.
                    db.update(tableName, values, "id=?", new String[]{String.valueOf(info.getId())});
                }

                // The eviction happens inside the loop, so it stays in effect even if the
                // transaction later rolls back.
                removeFromPool(info.getId());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.i("IEffectStorageV2", "update effect info list error:" + e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts each distinct id once in a single transaction and leaves the pool unchanged. For ids
     * 5, 7, 5 it inserts 5 and 7 and skips the second 5. Existing rows are not checked, so a
     * conflict is left to SQLite's insert handling.
     */
    public void insertInTransaction(SQLiteDatabase db, List<EffectInfo> infoList) {
        if (infoList.size() == 0) {
            return;
        }

        db.beginTransaction();
        try {
            Set<Long> idSet = new HashSet<>();

            for (EffectInfo info : infoList) {
                if (!idSet.contains(info.getId())) {
                    idSet.add(info.getId());
                    db.insert(tableName, null, info.toContentValues());
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.i("IEffectStorageV2", "update effect info list error:" + e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Checks the pool first and queries only on a miss, caching what it reads. It returns null
     * when no row has the id or the row fails to convert. Only the first matching row is read.
     */
    public EffectInfo getById(long id) {
        EffectInfo effectInfo = getFromPool(id);

        if (effectInfo == null) {
            String sql = String.format(Locale.ENGLISH, "SELECT * FROM %s WHERE %s=%d", tableName, "id", id);
            SQLiteDatabase db = databaseProvider.getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                effectInfo = new EffectInfo();
                try {
                    effectInfo.readFromCursor(cursor);
                    // Cached under the id read from the row, which matches the requested id
                    // because of the WHERE clause.
                    putToPool(effectInfo.getId(), effectInfo);
                } catch (CursorConvertException e) {
                    Logger.e("IEffectStorageV2", "convert failed, " + e.getMessage());
                    effectInfo = null;
                }
            }

            cursor.close();
        }

        return effectInfo;
    }

    /**
     * A null or empty list returns an empty list without touching the database. Otherwise a single
     * query fetches all rows, and each one is put into the pool, but the pool is never consulted
     * first. Ids with no row are simply absent, so the result can be shorter than ids.
     */
    public List<EffectInfo> getByIds(List<Long> ids) {
        List<EffectInfo> ret;

        if (ids == null || ids.size() == 0) {
            ret = new ArrayList<>();
        } else {
            ret = new ArrayList<>();

            SQLiteDatabase db = databaseProvider.getReadableDatabase();
            StringBuilder sql = new StringBuilder();
            sql.append(String.format("SELECT * FROM %s WHERE %s IN", tableName, "id"));

            // Appends "(" before the first id and ")" after the last. For ids 9 and 4 this
            // produces "IN (9,4)".
            for (int i = 0; i < ids.size(); i++) {
                if (i == 0) {
                    sql.append(" (");
                }

                sql.append(ids.get(i));
                if (i != ids.size() - 1) {
                    sql.append(",");
                } else {
                    sql.append(")");
                }
            }

            // keep the result rows in the order of the given ids
            sql.append(" ORDER BY CASE ");

            for (int i = 0; i < ids.size(); i++) {
                // Each id's position in the list becomes its sort key. For ids 9 and 4 the clause
                // reads WHEN id == 9 THEN 0 WHEN id == 4 THEN 1. If an id is repeated, CASE uses
                // its first WHEN, and IN still returns that row once.
                sql.append(" WHEN id == ").append(ids.get(i)).append(" THEN ").append(i);
            }

            sql.append(" END");

            Cursor cursor = db.rawQuery(sql.toString(), null);

            if (cursor.moveToFirst()) {
                do {
                    EffectInfo effectInfo = new EffectInfo();
                    try {
                        effectInfo.readFromCursor(cursor);
                        putToPool(effectInfo.getId(), effectInfo);
                        ret.add(effectInfo);
                    } catch (CursorConvertException e) {
                        Logger.e("IEffectStorageV2", "CONVERT FAILED, " + e.getMessage());
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return ret;
    }

    /**
     * Upserts by id. A SELECT first decides between UPDATE and INSERT. The method returns true
     * when the update changed a row or the insert did not return -1.
     */
    public boolean save(EffectInfo info) {
        SQLiteDatabase db = databaseProvider.getWritableDatabase();
        String sql = String.format(Locale.ENGLISH, "SELECT %s FROM %s WHERE %s=%d", "id", tableName, "id", info.getId());
        Cursor cursor = db.rawQuery(sql, null);

        boolean contains = cursor.moveToFirst();
        cursor.close();

        boolean ret;
        if (contains) {
            ret = db.update(tableName, info.toContentValues(), "id=?", new String[]{String.valueOf(info.getId())}) != 0;
        } else {
            ret = -1L != db.insert(tableName, null, info.toContentValues());
        }

        // Evicts the id so the next getById reloads the written row. Listeners are notified
        // afterwards whether or not the write succeeded.
        removeFromPool(info.getId());
        // 2 for an existing row that was updated, 0 for a newly inserted row
        if (contains) {
            notifyListeners(2, info.getId(), info.getSnapshot());
        } else {
            notifyListeners(0, info.getId(), info.getSnapshot());
        }

        return ret;
    }

    /**
     * Registers the listener through addListener under the given mask.
     */
    public void notifyAdded(int listenMask, Listener<Long> listener) {
        addListener(listenMask, listener);
    }

    public void notifyUpdated(int listenMask, Listener<Long> listener) {
        removeListener(listenMask, listener);
    }
}
