/*
 * Holds one t_login row in memory and records in a bitmask which columns have been set, so that a
 * write sends only those columns. Every setter ORs its own power of two into dirtyFlags, and
 * buildValues tests the same bits to choose the columns it puts into ContentValues. readCursor
 * fills every field through the setters, which sets all 17 bits, from 1 up to 65536. No method
 * here clears the mask, so it only grows over the object's life.
 */
package com.lemon.faceu.common.storage2;

import android.content.ContentValues;
import android.database.Cursor;

import com.lemon.faceu.sdk.exceptions.CursorConvertException;

public class LoginInfo {
    int loginType = 0;
    String faceUid = null;
    String phone = null;
    /**
     * A fresh object has no bit set for this default, so toContentValues leaves it out until
     * setCouncode is called.
     */
    String councode = "86";
    String uid = null;
    String token = null;
    String nickname = null;
    String figureUrl = null;
    String introPic = null;
    String introVideo = null;
    int sex = 0;
    boolean blockFriend = false;
    int introStatus = 0;
    int likeCount = 0;
    int maleLikeCount = 0;
    int femaleLikeCount = 0;
    long loginTime = 0L;
    /**
     * A mask of the columns changed since construction. Each bit belongs to one column, as laid
     * out in buildValues.
     */
    int dirtyFlags = 0;

    /**
     * Goes through the setters rather than the fields, so the object comes back with every dirty
     * bit set. Any exception from a column lookup or getter is wrapped in CursorConvertException,
     * which callers catch to treat the row as unreadable.
     */
    public void readCursor(Cursor cursor) throws CursorConvertException {
        try {
            this.setLoginType(cursor.getInt(cursor.getColumnIndex("logintype")));
            this.setFaceUid(cursor.getString(cursor.getColumnIndex("faceuid")));
            this.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
            this.setCouncode(cursor.getString(cursor.getColumnIndex("councode")));
            this.setUid(cursor.getString(cursor.getColumnIndex("uid")));
            this.setToken(cursor.getString(cursor.getColumnIndex("token")));
            this.setNickname(cursor.getString(cursor.getColumnIndex("nickname")));
            this.setFigureUrl(cursor.getString(cursor.getColumnIndex("figureurl")));
            this.setLoginTime(cursor.getLong(cursor.getColumnIndex("logintime")));
            this.setIntroPic(cursor.getString(cursor.getColumnIndex("intropic")));
            this.setIntroVideo(cursor.getString(cursor.getColumnIndex("introvideo")));
            this.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
            boolean blocked;
            // Only a stored 1 becomes true. A 0 or any other integer gives false, which mirrors
            // the 1/0 that buildValues writes.
            if (cursor.getInt(cursor.getColumnIndex("blockfriend")) == 1) {
                blocked = true;
            } else {
                blocked = false;
            }

            this.setBlockFriend(blocked);
            this.setIntroStatus(cursor.getInt(cursor.getColumnIndex("introStatus")));
            this.setLikeCount(cursor.getInt(cursor.getColumnIndex("likeCount")));
            this.setMaleLikeCount(cursor.getInt(cursor.getColumnIndex("maleLikeCount")));
            this.setFemaleLikeCount(cursor.getInt(cursor.getColumnIndex("femaleLikeCount")));
        } catch (Exception e) {
            throw new CursorConvertException("convert failed", e);
        }
    }

    public ContentValues toContentValues() {
        // For example, new LoginInfo() followed by setUid and setToken gives a mask of 16|32 = 48,
        // so only the uid and token columns are returned.
        return this.buildValues(this.dirtyFlags);
    }

    // Only the columns whose bit is set in the mask are written.
    public ContentValues buildValues(int mask) {
        ContentValues values = new ContentValues();
        // Each test isolates one power of two. A mask of 5 (1|4), for instance, yields only the
        // logintype and phone columns.
        if ((mask & 1) > 0) {
            values.put("logintype", this.getLoginType());
        }

        if ((mask & 2) > 0) {
            values.put("faceuid", this.getFaceUid());
        }

        if ((mask & 4) > 0) {
            values.put("phone", this.getPhone());
        }

        if ((mask & 8) > 0) {
            values.put("councode", this.getCouncode());
        }

        if ((mask & 16) > 0) {
            values.put("uid", this.getUid());
        }

        if ((mask & 32) > 0) {
            values.put("token", this.getToken());
        }

        if ((mask & 64) > 0) {
            values.put("nickname", this.getNickname());
        }

        if ((mask & 128) > 0) {
            values.put("figureurl", this.getFigureUrl());
        }

        if ((mask & 256) > 0) {
            values.put("logintime", this.getLoginTime());
        }

        if ((mask & 512) > 0) {
            values.put("intropic", this.getIntroPic());
        }

        if ((mask & 1024) > 0) {
            values.put("introvideo", this.getIntroVideo());
        }

        if ((mask & 2048) > 0) {
            values.put("sex", this.getSex());
        }

        if ((mask & 4096) > 0) {
            // The boolean is stored as 1 or 0 so that readCursor's == 1 test reads it back.
            values.put("blockfriend", this.isBlockFriend() ? 1 : 0);
        }

        if ((mask & 8192) > 0) {
            values.put("introStatus", this.getIntroStatus());
        }

        if ((mask & 16384) > 0) {
            values.put("likeCount", this.getLikeCount());
        }

        if ((mask & 32768) > 0) {
            values.put("maleLikeCount", this.getMaleLikeCount());
        }

        if ((mask & 65536) > 0) {
            values.put("femaleLikeCount", this.getFemaleLikeCount());
        }

        return values;
    }

    public int getLoginType() {
        return this.loginType;
    }

    public void setLoginType(int loginType) {
        // Each setter marks its column before assigning. The bit must equal the one buildValues
        // tests for that column.
        this.dirtyFlags |= 1;
        this.loginType = loginType;
    }

    public String getFaceUid() {
        return this.faceUid;
    }

    public void setFaceUid(String faceUid) {
        this.dirtyFlags |= 2;
        this.faceUid = faceUid;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.dirtyFlags |= 4;
        this.phone = phone;
    }

    public String getCouncode() {
        return this.councode;
    }

    public void setCouncode(String councode) {
        this.dirtyFlags |= 8;
        this.councode = councode;
    }

    public String getUid() {
        return this.uid;
    }

    public void setUid(String uid) {
        this.dirtyFlags |= 16;
        this.uid = uid;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.dirtyFlags |= 32;
        this.token = token;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.dirtyFlags |= 64;
        this.nickname = nickname;
    }

    public String getFigureUrl() {
        return this.figureUrl;
    }

    public void setFigureUrl(String figureUrl) {
        this.dirtyFlags |= 128;
        this.figureUrl = figureUrl;
    }

    public long getLoginTime() {
        return this.loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.dirtyFlags |= 256;
        this.loginTime = loginTime;
    }

    public String getIntroVideo() {
        return this.introVideo;
    }

    public void setIntroVideo(String introVideo) {
        // This bit is 1024 even though this pair comes before introPic (512). Bits follow the
        // order in buildValues, not the order of the methods.
        this.dirtyFlags |= 1024;
        this.introVideo = introVideo;
    }

    public String getIntroPic() {
        return this.introPic;
    }

    public void setIntroPic(String introPic) {
        this.dirtyFlags |= 512;
        this.introPic = introPic;
    }

    public int getSex() {
        return this.sex;
    }

    public void setSex(int sex) {
        this.dirtyFlags |= 2048;
        this.sex = sex;
    }

    public boolean isBlockFriend() {
        return this.blockFriend;
    }

    public void setBlockFriend(boolean blockFriend) {
        this.dirtyFlags |= 4096;
        this.blockFriend = blockFriend;
    }

    public int getIntroStatus() {
        return this.introStatus;
    }

    public void setIntroStatus(int introStatus) {
        this.dirtyFlags |= 8192;
        this.introStatus = introStatus;
    }

    public int getLikeCount() {
        return this.likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.dirtyFlags |= 16384;
        this.likeCount = likeCount;
    }

    public int getMaleLikeCount() {
        return this.maleLikeCount;
    }

    public void setMaleLikeCount(int maleLikeCount) {
        this.dirtyFlags |= 32768;
        this.maleLikeCount = maleLikeCount;
    }

    public int getFemaleLikeCount() {
        return this.femaleLikeCount;
    }

    public void setFemaleLikeCount(int femaleLikeCount) {
        // 65536 is bit 16, the highest in use, so all 17 columns fit in the int mask.
        this.dirtyFlags |= 65536;
        this.femaleLikeCount = femaleLikeCount;
    }
}
