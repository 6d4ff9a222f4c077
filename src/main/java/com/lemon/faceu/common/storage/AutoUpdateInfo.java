package com.lemon.faceu.common.storage;

/**
 * A server order to update an effect without asking: effect id, the version (a publish time in
 * seconds) it updates to, and how (flag 0 notify, else silent).
 */
public class AutoUpdateInfo {
    private long id;
    /**
     * Seconds, not milliseconds; compare it only with other publish times in seconds.
     */
    private long targetVersion;
    /**
     * Only 0 means notify. Every other value, negative ones included, means a silent update.
     */
    private int flag;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(long targetVersion) {
        this.targetVersion = targetVersion;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
