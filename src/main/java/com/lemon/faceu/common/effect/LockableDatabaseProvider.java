/*
 * Wraps another DatabaseProvider so that lock() holds back both getters until unlock(), then
 * forwards each call to the wrapped provider. A database handed out before lock() is not affected.
 */
package com.lemon.faceu.common.effect;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

public class LockableDatabaseProvider implements DatabaseProvider {
    private DatabaseProvider delegate;
    private AtomicBoolean available = new AtomicBoolean(true);

    public LockableDatabaseProvider(DatabaseProvider databaseProvider) {
        this.delegate = databaseProvider;
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Busy-waits on the atomic flag without sleeping, so a locked caller keeps its thread
        // spinning until unlock.
        while (!available.get()) {
            // wait
        }

        return delegate.getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        while (!available.get()) {
            // wait
        }

        return delegate.getReadableDatabase();
    }

    public void lock() {
        available.set(false);
    }

    public void unlock() {
        available.set(true);
    }
}
