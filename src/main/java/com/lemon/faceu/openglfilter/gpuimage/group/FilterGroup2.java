package com.lemon.faceu.openglfilter.gpuimage.group;

import java.util.List;
import java.util.Map;

/**
 * A state-machine effect as read from its folder: named filter entries, sections that show a set
 * of them, and transitions between sections on face triggers.
 */
public class FilterGroup2 {
    public String selfFilter = "";
    public String faceModelName = "";
    /**
     * Entry name to entry. The chain builder keys each built filter by the same name.
     */
    public Map<String, FilterEntry> filters;
    public Map<String, SectionEntry> sections;
    /** old section -> trigger type -> transition. */
    public Map<String, Map<Integer, TransitionEntry>> transitions;
    public boolean faceTips = true;
    public String initSection;
    public String detectFlags = "";

    /** Set by the chain builder once the effect's filters are made. */
    public boolean ready;
    /** Name of the section the effect is showing. */
    public String currentState;
    /** Effect name (the folder's name). */
    public String name;
    /** Number of faces the effect is made for. */
    public int faceCount = 1;

    /**
     * Defaults to 1 when the effect names no count.
     */
    public int getFaceCount() {
        return faceCount;
    }

    public String getName() {
        return name;
    }

    public static class FilterEntry {
        public String name;
        /** Folder of the entry's resources. */
        public String path;
        public boolean reload;
        /** StickerItem, ShapeChangeFilter, TriangleFilter, ModelConfig or DistortionFilterParams. */
        public Object target;
    }

    public static class SectionEntry {
        public String sectionName;
        public String tips;
        public int duration;
        /**
         * Names of the entries (keys of filters) this section shows.
         */
        public List<String> filterList;
    }

    public static class TransitionEntry {
        /** Microseconds the new section lasts; 0 means until the next trigger. */
        public long duration;
        /**
         * Name of the section shown once the transition's trigger fires.
         */
        public String newSection;
    }
}
