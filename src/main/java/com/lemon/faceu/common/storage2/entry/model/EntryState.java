package com.lemon.faceu.common.storage2.entry.model;

/**
 * State of one entry; copied whole for snapshots.
 */
public class EntryState {
    public EntryState() {
    }

    /**
     * With no fields to copy, a copy is just a new empty state.
     */
    public EntryState(EntryState other) {
    }
}
