/*
 * Holds one img_msginfo row plus a word of change flags so storage code can write just the columns
 * that were set. Setters mark their field in mChangeFlags and toContentValuesWithMask maps each
 * marked bit back to its column; bits 2 and 0x20 have no field. fromCursor goes through the
 * setters, and ImgInfoStorage passes the flags to its listeners after an update.
 */
package com.lemon.faceu.common.storage2;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exceptions.CursorConvertException;

/**
 * Row of img_msginfo. Bits 1, 4, 8, 16, 64 and 0x80 each mark one column. setOriginalPath sets
 * 0x80.
 */
public class ImgMsgInfo
{
    long imgLocalId;
    String imageUrl;
    String imagePath;
    int mChangeFlags;
	String cipherStr;
	String fileUrl;
	String originalPath;

	public ImgMsgInfo()
	{

	}

	/**
	 * Copies every field and the flags; the strings are immutable, so the copy cannot change src.
	 */
	public ImgMsgInfo(ImgMsgInfo src)
	{
		imgLocalId = src.imgLocalId;
		imageUrl = src.imageUrl;
		imagePath = src.imagePath;
		mChangeFlags = src.mChangeFlags;
		cipherStr = src.cipherStr;
		fileUrl = src.fileUrl;
		originalPath = src.getOriginalPath();
	}

	/**
	 * A loaded row ends with flags 1|4|8|16|64|0x80 = 221, so writing it back with toContentValues
	 * sends all six columns including imgId.
	 */
	public void fromCursor(Cursor cursor) throws CursorConvertException
	{
		try
		{
			setImgLocalId(cursor.getLong(cursor.getColumnIndex("imgId")));
			setImageUrl(cursor.getString(cursor.getColumnIndex("imageUrl")));
			setImagePath(cursor.getString(cursor.getColumnIndex("imagePath")));
			setCipherStr(cursor.getString(cursor.getColumnIndex("cipherStr")));
			setFileUrl(cursor.getString(cursor.getColumnIndex("fileUrl")));
			setOriginalPath(cursor.getString(cursor.getColumnIndex("originalPath")));
		} catch (Exception e)
		{
			throw new CursorConvertException("CursorConvertException on ImgMsgInfo, ", e);
		}
	}

	public ContentValues toContentValues()
	{
		return toContentValuesWithMask(mChangeFlags);
	}

	/**
	 * Example: mask 0x48 (8|64) yields only imagePath and fileUrl.
	 */
	public ContentValues toContentValuesWithMask(int changeMask)
	{
		ContentValues cv = new ContentValues();
		if ((changeMask & 1) > 0)
		{
			cv.put("imgId", getImgLocalId());
		}

		if ((changeMask & 4) > 0)
		{
			cv.put("imageUrl", getImageUrl());
		}
		if ((changeMask & 8) > 0)
		{
			cv.put("imagePath", getImagePath());
		}
		if ((changeMask & 16) > 0)
		{
			cv.put("cipherStr", getCipherStr());
		}
		if ((changeMask & 0x40) > 0)
		{
			cv.put("fileUrl", getFileUrl());
		}
		// 0x80 is the originalPath bit.
		if ((changeMask & 0x80) > 0)
		{
			cv.put("originalPath", getOriginalPath());
		}
		return cv;
	}

	public long getImgLocalId()
	{
		return imgLocalId;
	}

	public void setImgLocalId(long imgLocalId)
	{
        mChangeFlags = mChangeFlags | 1;
		this.imgLocalId = imgLocalId;
	}

    public String getImageUrl()
	{
		return imageUrl;
	}

	public void setImageUrl(String imageUrl)
	{
        mChangeFlags = mChangeFlags | 4;
		this.imageUrl = imageUrl;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
        mChangeFlags = mChangeFlags | 8;
		this.imagePath = imagePath;
	}

	public String getFileUrl()
	{
		return fileUrl;
	}

	public void setFileUrl(String fileUrl)
	{
        mChangeFlags = mChangeFlags | 64;
		this.fileUrl = fileUrl;
	}

	public String getCipherStr()
	{
		return cipherStr;
	}

	public void setCipherStr(String cipherStr)
	{
        mChangeFlags = mChangeFlags | 16;
		this.cipherStr = cipherStr;
	}

	public int getChangeFlags()
	{
		return mChangeFlags;
	}

    /**
     * This marks only the originalPath bit (0x80).
     */
    public void setOriginalPath(String path){
        mChangeFlags = mChangeFlags | 0x80;
        originalPath = path;
    }

    public String getOriginalPath(){
        return originalPath;
    }
}
