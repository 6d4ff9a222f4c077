package com.lemon.faceu.common.storage2;

/**
 * A store that hands out copies of its objects, made by {@link #cloneObject}.
 */
public abstract class SnapshotPoolBase {
    /**
     * The result is cast to V by getFromPool, so it must be a copy of the same type.
     */
    protected abstract Object cloneObject(Object object);
}
