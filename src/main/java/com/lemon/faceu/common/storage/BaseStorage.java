package com.lemon.faceu.common.storage;

/**
 * A store that keeps copies of its rows in memory.
 */
public interface BaseStorage {
    /**
     * Drops the cached copies, so the next reads go to the database.
     */
    void releaseCache();
}
