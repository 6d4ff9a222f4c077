/*
 * Reads and writes rows of the failed_scene table through a database helper held until close.
 * Inserts and partial updates build a FailedSceneInfo whose setters mark the columns to write,
 * then hand its ContentValues to SQLiteDatabase. Lookups run raw SQL, and single-row reads map the
 * first row back through querySingle and fromCursor. close sets the helper to null, so every
 * database call must come before it.
 */
package com.lemon.faceu.common.storage2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exceptions.CursorConvertException;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FailedSceneStorage extends SnapshotPool
{
    Recycler dbHelper;

    @Override
    protected Object cloneObject(Object obj)
    {
        return copyOf((FailedSceneInfo) obj);
    }

    public FailedSceneStorage(Recycler dbHelper)
    {
        this.dbHelper = dbHelper;
    }

    public void close()
    {
        dbHelper = null;
    }

    protected FailedSceneInfo copyOf(FailedSceneInfo src)
    {
        return new FailedSceneInfo(src);
    }

    /**
     * A new scene starts with tryCount 1; its flags 8|2|4|16 = 30 leave out bit 1, so failed_id is
     * not in the values. Returns the row id from insert, which is -1 on error.
     */
    public long insertFailedScene(int type, byte[] data, int status)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        FailedSceneInfo scene = new FailedSceneInfo();
        scene.setTryCount(1);
        scene.setType(type);
        scene.setData(data);
        scene.setStatus(status);
        return db.insert("failed_scene", null, scene.toContentValues());
    }

    /**
     * True only when at least one row matched the id.
     */
    public boolean deleteFailedScene(long id)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String sql = "failed_id=?";
        String[] selectArgs = { String.valueOf(id) };
        return db.delete("failed_scene", sql, selectArgs) != 0;
    }

    /**
     * Only the status bit 16 is set, so the update writes failed_status alone.
     */
    public boolean updateStatusById(long id, int status)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        FailedSceneInfo scene = new FailedSceneInfo();
        scene.setStatus(status);
        int count = db.update("failed_scene", scene.toContentValues(), "failed_id=?",
                new String[]{String.valueOf(id)});
        return -1 != count;
    }

    /**
     * The caller's mask, not the scene's own flags, picks the columns; the row is chosen by
     * getFailedId.
     */
    public boolean updateFailedScene(FailedSceneInfo scene, int changeMask)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = db.update("failed_scene", scene.toContentValuesWithMask(changeMask),
                "failed_id=?",
                new String[]{String.valueOf(scene.getFailedId())});
        return -1 != count;
    }

    /**
     * The id goes into the SQL as a number through %d with Locale.ENGLISH so its digits stay
     * ASCII; returns null when no row matches or conversion fails.
     */
    public FailedSceneInfo getFailedSceneById(long failedId)
    {
        String sql = String.format(Locale.ENGLISH, "select * from %s where %s=%d",
                "failed_scene", "failed_id", failedId);
        FailedSceneInfo info = querySingle(sql);
        return info;
    }

    /**
     * Collects failed_id from column 0 of each matching row; returns an empty list when none
     * match.
     */
    public List<Long> getFailedIdsByType(int type)
    {
        List<Long> ids = new ArrayList<Long>();

        String sql = String.format(Locale.ENGLISH, "select %s from %s where %s=%d",
                "failed_id", "failed_scene", "failed_type", type);

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst())
        {
            do
            {
                Long fid = cursor.getLong(0);
                ids.add(fid);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return ids;
    }

    /**
     * Only the first row is read even if the query returns more; a conversion error is logged and
     * yields null instead of a partly filled object.
     */
    FailedSceneInfo querySingle(String sql)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        FailedSceneInfo info = null;
        if (cursor.moveToFirst())
        {
            try
            {
                info = new FailedSceneInfo();
                info.fromCursor(cursor);
            } catch (CursorConvertException e)
            {
                info = null;
                Logger.e("FailedSceneStorage", "convert from cursor failed, " + e.getMessage());
            }
        }
        cursor.close();
        return info;
    }
}
