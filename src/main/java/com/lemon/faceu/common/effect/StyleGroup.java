/*
 * Holds one catalogue group: plain fields for name, icons and type, an ordered list of effect ids,
 * and a loaded list of effect objects. The ids in items and the effects list are separate: JSON
 * carries items, while effects are kept out of JSON both ways and so must be filled by the caller
 * with setEffects. The copy constructor deep-copies both lists, so changing a copy's effects never
 * touches the source group.
 */
package com.lemon.faceu.common.effect;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;

/**
 * A group (tab) of the effect catalogue: its name and icons, the ids of its effects in order and,
 * once loaded, the effects themselves. Group 10 holds makeups; groupType 10 marks a makeup group.
 */
public class StyleGroup {
    /**
     * setId keeps id and groupId equal; writing either public field directly can split them.
     */
    public long id;
    public long groupId;
    public String name;
    public String iconUrl;
    public String selectedIconUrl;
    public int groupType;
    private long filterId;
    private List<Long> items = new ArrayList<>();
    /**
     * Null until setEffects; getEffects then returns a new empty list each call.
     */
    private List<EffectInfo> effects;

    public StyleGroup() {
    }

    public StyleGroup(StyleGroup src) {
        id = src.id;
        groupId = src.groupId;
        name = src.name;
        iconUrl = src.iconUrl;
        selectedIconUrl = src.selectedIconUrl;
        groupType = src.groupType;
        filterId = src.filterId;
        // A fresh list, so adding ids to the copy leaves the source's items unchanged.
        items = new ArrayList<>(src.items);
        if (src.effects != null) {
            effects = new ArrayList<>(src.effects.size());
            for (EffectInfo info : src.effects) {
                // Each effect is copied with its change mask, and null entries stay null, so a
                // copy keeps the source's length and positions.
                effects.add(info == null ? null : new EffectInfo(info));
            }
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
        this.groupId = id;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getSelectedIconUrl() {
        return selectedIconUrl;
    }

    public void setSelectedIconUrl(String selectedIconUrl) {
        this.selectedIconUrl = selectedIconUrl;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    /** The effect this group selects by default. */
    public long getFilterId() {
        return filterId;
    }

    public void setFilterId(long filterId) {
        this.filterId = filterId;
    }

    /** Ids of the group's effects, in display order. */
    public List<Long> getItems() {
        return items;
    }

    public void setItems(List<Long> items) {
        // A null argument becomes an empty list, so getItems never returns null.
        this.items = items == null ? new ArrayList<Long>() : items;
    }

    @JSONField(serialize = false)
    public List<EffectInfo> getEffects() {
        // When effects is null the returned empty list is not stored, so adding to it does not
        // change the group.
        return effects == null ? new ArrayList<EffectInfo>() : effects;
    }

    /**
     * Not set from JSON, so a parsed group has null effects until the caller loads them.
     */
    @JSONField(deserialize = false)
    public void setEffects(List<EffectInfo> effects) {
        this.effects = effects;
    }

    /**
     * Same list as getEffects; both aliases are kept out of JSON so effects are never serialized
     * under any key.
     */
    @JSONField(serialize = false)
    public List<EffectInfo> getEffectList() {
        return getEffects();
    }

    @JSONField(serialize = false)
    public List<EffectInfo> getGroups() {
        return getEffects();
    }
}
