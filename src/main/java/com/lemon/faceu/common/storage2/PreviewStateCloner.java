/*
 * Implements SnapshotPoolBase's cloneObject hook by casting to PreviewState and returning a new
 * copy. An object of another type throws ClassCastException. close only drops the Recycler
 * reference.
 */
package com.lemon.faceu.common.storage2;

public class PreviewStateCloner extends SnapshotPoolBase {
    Recycler pool;

    @Override
    protected Object cloneObject(Object object) {
        return this.copyState((PreviewState) object);
    }

    public PreviewStateCloner(Recycler recycler) {
        this.pool = recycler;
    }

    public void close() {
        this.pool = null;
    }

    protected PreviewState copyState(PreviewState holder) {
        return new PreviewState(holder);
    }
}
