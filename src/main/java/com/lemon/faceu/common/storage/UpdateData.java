package com.lemon.faceu.common.storage;

import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.StyleGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The catalogue the server answers with (the "data" object of an update response), or the one
 * rebuilt from the database: groups, effects, auto-update orders, its version and time, and the
 * url prefix effect files and icons are fetched under.
 */
public class UpdateData {
    /**
     * groups and effects are never null, because the setters turn null into an empty list.
     */
    private List<StyleGroup> groups = new ArrayList<>();
    private List<EffectInfo> effects = new ArrayList<>();
    /**
     * Unlike groups and effects, this has no default and may be null.
     */
    private List<AutoUpdateInfo> autoUpdates;
    private int autoUpdateDays;
    private int version;
    private long timestamp;
    private String extraInfo;
    /**
     * Public field: direct writes show in getPrefix and getIconBaseDir alike.
     */
    public String prefix;

    public List<StyleGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<StyleGroup> groups) {
        this.groups = groups == null ? new ArrayList<StyleGroup>() : groups;
    }

    public List<EffectInfo> getEffects() {
        return effects;
    }

    public void setEffects(List<EffectInfo> effects) {
        this.effects = effects == null ? new ArrayList<EffectInfo>() : effects;
    }

    public List<AutoUpdateInfo> getAutoUpdates() {
        return autoUpdates;
    }

    public void setAutoUpdates(List<AutoUpdateInfo> autoUpdates) {
        this.autoUpdates = autoUpdates;
    }

    public int getAutoUpdateDays() {
        return autoUpdateDays;
    }

    public void setAutoUpdateDays(int autoUpdateDays) {
        this.autoUpdateDays = autoUpdateDays;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /** Base url of effect zips and icons. */
    public String getIconBaseDir() {
        // Returns the same value as getPrefix.
        return prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
