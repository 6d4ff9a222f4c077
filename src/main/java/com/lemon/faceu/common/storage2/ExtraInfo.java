package com.lemon.faceu.common.storage2;

/**
 * Extra data kept beside an account's records; copied whole for snapshots.
 */
public class ExtraInfo {
    public ExtraInfo() {
    }

    /**
     * ExtraInfo has no fields, so this copy constructor has nothing to copy.
     */
    public ExtraInfo(ExtraInfo other) {
    }
}
