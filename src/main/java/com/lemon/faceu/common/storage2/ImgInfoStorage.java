/*
 * Keeps img_msginfo rows and snapshot-pool listeners in step. Each update writes the info's
 * changed columns, then calls invalidate for that image id and notifyListeners with code 2 and the
 * info's change flags. The constructor reads the current max imgId once. Deleting an image clears
 * its imagePath through the same update path rather than removing the row, and
 * getMsgInfosForDelete lists rows that still have a path but no cipherStr.
 */
package com.lemon.faceu.common.storage2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lemon.faceu.sdk.exceptions.CursorConvertException;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImgInfoStorage extends SnapshotPool
{
    Recycler dbHelper;
    /**
     * Highest imgId read in the constructor.
     */
    long maxLocalId = 0;

    @Override
    protected Object cloneObject(Object obj)
    {
        return copyOf((ImgMsgInfo) obj);
    }


    public ImgInfoStorage(Recycler dbHelper)
    {
        this.dbHelper = dbHelper;

        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String sql = String.format(Locale.ENGLISH, "select max(%s) from %s",
                "imgId", "img_msginfo");
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst())
        {
            maxLocalId = cursor.getLong(0);
        }

        cursor.close();

        Logger.i("ImgInfoStorage", "init image storage, max local id: " + maxLocalId);
    }

    public void close()
    {
        dbHelper = null;

    }

    protected ImgMsgInfo copyOf(ImgMsgInfo src)
    {
        return new ImgMsgInfo(src);
    }

    /**
     * The row is written before invalidate and notifyListeners run, so listeners are told only
     * after the database holds the new values. Columns come from info's own flags; returns true
     * when at least one row changed.
     */
    public boolean updateByImgLocalId(long imgLocalId, ImgMsgInfo info)
    {
        Logger.d("ImgInfoStorage", "update imgLocalId = %d,imgInfo = " + info, imgLocalId);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows = db.update("img_msginfo", info.toContentValues(), "imgId=?", new String[]{String.valueOf(imgLocalId)});
        invalidate(imgLocalId);
        notifyListeners(2, imgLocalId, info.getChangeFlags());
        return rows != 0;
    }

    /**
     * A row that fails to convert is logged and skipped, so the list can be shorter than the
     * cursor.
     */
    public List<ImgMsgInfo> getMsgInfosForDelete()
    {
        Logger.d("ImgInfoStorage", "getImgMsgInfoListForDel");
        String sql = String.format(Locale.ENGLISH, "select * from %s where %s is null and %s is not null",
                "img_msginfo", "cipherStr", "imagePath");
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        List<ImgMsgInfo> list = new ArrayList<ImgMsgInfo>();
        if (cursor.moveToFirst())
        {
            do
            {
                ImgMsgInfo info = new ImgMsgInfo();
                try
                {
                    info.fromCursor(cursor);
                } catch (CursorConvertException e)
                {
                    info = null;
                    Logger.e("ImgInfoStorage", "CursorConvertException failed, " + e.getMessage());
                }
                if (null != info)
                {
                    list.add(info);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Sets flags 1|8 = 9, so the update rewrites imgId with the same value and sets imagePath to
     * null; the row itself stays.
     */
    public boolean deleteByImgLocalId(long imgLocalId)
    {
        Logger.d("ImgInfoStorage", "deleteImgMsgByImgLocalId imglocalId = %d", imgLocalId);
        ImgMsgInfo info = new ImgMsgInfo();
        info.setImgLocalId(imgLocalId);
        info.setImagePath(null);
        return updateByImgLocalId(imgLocalId, info);
    }

}
