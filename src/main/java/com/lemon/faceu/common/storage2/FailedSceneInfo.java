/*
 * Holds one row of the failed_scene table and records which fields were set, so updates write only
 * those columns. Each setter ORs its own bit into mChangeFlags (failedId 1, type 2, data 4,
 * tryCount 8, status 16). fromCursor fills fields through those setters, and
 * toContentValuesWithMask turns set bits back into column values. Bit 1 has no branch there, so
 * failed_id is never written through ContentValues.
 */
package com.lemon.faceu.common.storage2;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exceptions.CursorConvertException;

public class FailedSceneInfo
{
    long failedId;
    int mType;
    byte[] data;
    int tryCount;
    int mStatus;

    // Bit flags for indicating which fields have been changed during updating.
    int mChangeFlags = 0;

    public FailedSceneInfo()
    {
    }

    /**
     * Copies every field and the flags; the data array is shared by reference with copy, not
     * duplicated.
     */
    public FailedSceneInfo(FailedSceneInfo copy)
    {
        failedId = copy.failedId;
        mType = copy.mType;
        data = copy.data;
        tryCount = copy.tryCount;
        mStatus = copy.mStatus;
        mChangeFlags = copy.mChangeFlags;
    }

    /**
     * Since each value goes through its setter, a loaded row ends with flags 2|4|8|16|1 = 31, so a
     * later toContentValues writes all four non-id columns. Any exception while reading columns is
     * rethrown as a CursorConvertException with the original message.
     */
    public void fromCursor(Cursor cursor) throws CursorConvertException
    {
        try
        {
            setFailedId(cursor.getLong(cursor.getColumnIndex("failed_id")));
            setType(cursor.getInt(cursor.getColumnIndex("failed_type")));
            setData(cursor.getBlob(cursor.getColumnIndex("failed_data")));
            setTryCount(cursor.getInt(cursor.getColumnIndex("failed_trycnt")));
            setStatus(cursor.getInt(cursor.getColumnIndex("failed_status")));
        } catch (Exception e)
        {
            throw new CursorConvertException("FailedSceneInfo convert failed, " + e.getMessage());
        }
    }

    public ContentValues toContentValues()
    {
        return toContentValuesWithMask(mChangeFlags);
    }

    /**
     * Example: mask 12 (4|8) yields only failed_data and failed_trycnt; a set bit 1 adds nothing.
     */
    public ContentValues toContentValuesWithMask(int changeMask)
    {
        ContentValues cv = new ContentValues();

        if ((changeMask & 2) > 0)
        {
            cv.put("failed_type", mType);
        }
        if ((changeMask & 4) > 0)
        {
            cv.put("failed_data", data);
        }
        if ((changeMask & 8) > 0)
        {
            cv.put("failed_trycnt", tryCount);
        }
        if ((changeMask & 16) > 0)
        {
            cv.put("failed_status", mStatus);
        }

        return cv;
    }

    public long getFailedId()
    {
        return failedId;
    }

    public void setFailedId(long failedId)
    {
        mChangeFlags = mChangeFlags | 1;
        this.failedId = failedId;
    }

    public void setType(int type)
    {
        mChangeFlags = mChangeFlags | 2;
        this.mType = type;
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        mChangeFlags = mChangeFlags | 4;
        this.data = data;
    }

    public void setTryCount(int tryCount)
    {
        mChangeFlags = mChangeFlags | 8;
        this.tryCount = tryCount;
    }

    public int getTryCount()
    {
        return tryCount;
    }

    public void setStatus(int status)
    {
        mChangeFlags = mChangeFlags | 16;
        this.mStatus = status;
    }

    public int getStatus()
    {
        return mStatus;
    }
}
