/*
 * Reads and deletes rows in the sticker_info and sticker_package tables of the StateStore
 * database. Each read builds objects from the selected columns by position, and try-with-resources
 * closes the cursor even when a row fails.
 */
package com.lemon.faceu.common.storage2;

import android.database.Cursor;

import com.lemon.faceu.common.model.StickerInfo;
import com.lemon.faceu.common.model.StickerPackage;

import java.util.ArrayList;
import java.util.List;

/**
 * The stickers and sticker packages kept in the device database.
 */
public class StickerStorage {
    private final StateStore dbHelper;

    public StickerStorage(StateStore dbHelper) {
        this.dbHelper = dbHelper;
    }

    public List<StickerInfo> getAll() {
        List<StickerInfo> list = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select id, type, version from sticker_info", null)) {
            while (cursor.moveToNext()) {
                // Column positions follow the select list: 0 id, 1 type, 2 version.
                list.add(new StickerInfo(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2)));
            }
        }
        return list;
    }

    public List<StickerPackage> getAllPackages() {
        List<StickerPackage> list = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "select id, primary_path, secondary_path from sticker_package", null)) {
            while (cursor.moveToNext()) {
                // Positions follow the select list: 0 id, 1 primary_path, 2 secondary_path.
                list.add(new StickerPackage(cursor.getLong(0), cursor.getString(1), cursor.getString(2)));
            }
        }
        return list;
    }

    public void deletePackages(List<StickerPackage> packages) {
        for (StickerPackage pkg : packages) {
            // One delete per package, with the id bound as an argument. The deletes share no
            // transaction, so an exception partway leaves earlier ones applied; an empty list
            // deletes nothing.
            dbHelper.getWritableDatabase().delete("sticker_package", "id=?", new String[]{String.valueOf(pkg.getId())});
        }
    }
}
