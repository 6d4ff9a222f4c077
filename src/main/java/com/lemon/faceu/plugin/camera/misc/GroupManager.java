package com.lemon.faceu.plugin.camera.misc;

import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers, per effect, the section a state-machine effect was last showing, so that rebuilding
 * the effect (a camera switch, a new chain) resumes it there instead of at its initial section.
 */
public final class GroupManager {
    private static final GroupManager INSTANCE = new GroupManager();

    /**
     * Entries are keyed by effectId and outlive the group objects they were read from.
     */
    private final Map<Long, String> lastSections = new HashMap<>();

    public static GroupManager getInstance() {
        return INSTANCE;
    }

    /** Sets the group's current section: the remembered one when it still exists, else the initial one. */
    public synchronized FilterGroup2 adjustFilterGroup(long effectId, FilterGroup2 group) {
        if (group == null) {
            return null;
        }
        String last = lastSections.get(effectId);
        // A remembered section the group no longer has falls back to initSection rather than a
        // missing state.
        if (last != null && group.sections != null && group.sections.containsKey(last)) {
            group.currentState = last;
        } else {
            group.currentState = group.initSection;
        }
        return group;
    }

    public synchronized void rememberSection(long effectId, String section) {
        // A null section is stored as null and then behaves like no remembered section.
        lastSections.put(effectId, section);
    }

    public synchronized void clear() {
        lastSections.clear();
    }
}
