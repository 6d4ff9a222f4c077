/*
 * Opens one account's SQLite file, user_<uid>.db at schema version 1, creating four tables on
 * first use. They hold key/value settings, image-message records keyed by imgId, failed scenes
 * with an autoincrement id plus a try count and status, and stories keyed by story_id.
 */
package com.lemon.faceu.common.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One account's database: its key/value settings, image records and failed uploads.
 */
public class Recycler extends SQLiteOpenHelper {
    public Recycler(Context context, String uid) {
        // The uid is concatenated into the file name, so each account gets its own file; a null
        // uid gives user_null.db.
        super(context, "user_" + uid + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists user_kv_config (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("create table if not exists img_msginfo (imgId INTEGER PRIMARY KEY, imageUrl TEXT,"
                + " imagePath TEXT, cipherStr TEXT, fileUrl TEXT, originalPath TEXT)");
        db.execSQL("create table if not exists failed_scene (failed_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " failed_type INTEGER, failed_data BLOB, failed_trycnt INTEGER, failed_status INTEGER)");
        db.execSQL("create table if not exists story (story_id INTEGER PRIMARY KEY, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
