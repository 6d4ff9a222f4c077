/*
 * Implements SnapshotPoolBase's cloneObject hook by casting to ProfileState and returning a new
 * copy. An object of another type throws ClassCastException. close only drops the Recycler
 * reference.
 */
package com.lemon.faceu.common.storage2;

public class ProfileStateCloner extends SnapshotPoolBase {
    Recycler pool;

    @Override
    protected Object cloneObject(Object object) {
        return this.copyState((ProfileState) object);
    }

    public ProfileStateCloner(Recycler recycler) {
        this.pool = recycler;
    }

    public void close() {
        this.pool = null;
    }

    protected ProfileState copyState(ProfileState holder) {
        return new ProfileState(holder);
    }
}
