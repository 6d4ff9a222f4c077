package com.lemon.faceu.common.storage2;

import android.database.sqlite.SQLiteDatabase;

/**
 * The account's saved stories, in table {@code story} of its database.
 */
public class StoryStorage {
    private final Recycler dbHelper;

    public StoryStorage(Recycler dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Deletes every story; returns how many there were.
     */
    public int deleteStories() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The where clause "1" matches every row, so the returned count is the number of stories
        // removed.
        return db.delete("story", "1", null);
    }
}
