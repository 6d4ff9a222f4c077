/*
 * Implements SnapshotPool's cloneObject hook by casting its argument to EntryState and returning a
 * new EntryState built by its copy constructor. An object of any other type throws
 * ClassCastException. The StateStore passed to the constructor is kept in holder.
 */
package com.lemon.faceu.common.storage2.entry;

import com.lemon.faceu.common.storage2.SnapshotPool;
import com.lemon.faceu.common.storage2.StateStore;
import com.lemon.faceu.common.storage2.entry.model.EntryState;

public class CopyableEntry extends SnapshotPool {
    StateStore holder;

    @Override
    protected Object cloneObject(Object object) {
        return this.copyState((EntryState) object);
    }

    public CopyableEntry(StateStore store) {
        this.holder = store;
    }

    protected EntryState copyState(EntryState state) {
        return new EntryState(state);
    }
}
