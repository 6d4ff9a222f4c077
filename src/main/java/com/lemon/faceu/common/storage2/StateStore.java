/*
 * Opens the device-wide SQLite file state.db at version 1, creating four tables on first use. They
 * hold system key/value settings and saved logins keyed by uid, with token, profile and like-count
 * columns. The other two hold sticker info (id, type, version) and sticker packages with a primary
 * and secondary path.
 */
package com.lemon.faceu.common.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device-wide database: key/value settings and the saved logins.
 */
public class StateStore extends SQLiteOpenHelper {
    public StateStore(Context context) {
        // Unlike the per-uid Recycler files, this name is fixed, so all accounts on the device
        // share this database.
        super(context, "state.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists sys_kv_config (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("create table if not exists t_login (uid TEXT PRIMARY KEY, logintype INTEGER, faceuid TEXT,"
                + " phone TEXT, councode TEXT, token TEXT, nickname TEXT, figureurl TEXT, logintime INTEGER,"
                + " intropic TEXT, introvideo TEXT, sex INTEGER, blockfriend INTEGER, introStatus INTEGER,"
                + " likeCount INTEGER, maleLikeCount INTEGER, femaleLikeCount INTEGER)");
        db.execSQL("create table if not exists sticker_info (id INTEGER PRIMARY KEY, type INTEGER, version INTEGER)");
        db.execSQL("create table if not exists sticker_package (id INTEGER PRIMARY KEY, primary_path TEXT, secondary_path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
