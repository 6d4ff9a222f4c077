/*
 * Keeps a set of named filters but draws only those listed in the current section, and changes
 * section from the face frame on each processFrame. The constructor adds every named filter to the
 * group. It then enters config.currentState when set, otherwise initSection, and falls back to
 * initSection when the saved state names no section. enterSection writes the new name back to
 * config.currentState, so the config always carries the live section. Each processed frame first
 * runs detection through the base class, then calls step with the wall-clock time to check
 * triggers and section durations.
 */
package com.lemon.faceu.openglfilter.gpuimage.group;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseFaceFilter;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterParams;
import com.lm.camerabase.detect.FaceFrame;
import com.lm.camerabase.detect.FaceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A state-machine effect: it draws the filters of its current section, and moves to another
 * section when one of the section's triggers fires (0 = mouth open, 5 and 17 the face's trigger
 * states) or, for a section with a duration, when the duration has passed (the first listed
 * transition is taken).
 */
public class FaceGroupFilter extends FilterGroup {
    private final FilterGroup2 config;
    private final Map<String, BaseFaceFilter> namedFilters;
    private final List<BaseFaceFilter> sectionFilters = new ArrayList<>();
    private String currentSection;
    private long sectionStart = -1;

    public FaceGroupFilter(FilterGroup2 config, Map<String, BaseFaceFilter> namedFilters) {
        this.config = config;
        // The map is copied, so removeFilterOfType never changes the caller's map.
        this.namedFilters = new HashMap<>(namedFilters);
        for (BaseFaceFilter filter : this.namedFilters.values()) {
            addFilter(filter);
        }
        enterSection(config.currentState != null ? config.currentState : config.initSection);
        // If neither name exists in config.sections, currentSection stays null and the section
        // filter list stays empty.
        if (currentSection == null) {
            enterSection(config.initSection);
        }
    }

    public FilterGroup2 getConfig() {
        return config;
    }

    public String getCurrentSection() {
        return currentSection;
    }

    /** Shows the named section; an unknown name keeps the current one. */
    public void enterSection(String name) {
        // A null sections map or an unknown name leaves the current section, its filters and its
        // timer unchanged.
        FilterGroup2.SectionEntry section = config.sections == null ? null : config.sections.get(name);
        if (section == null) {
            return;
        }
        currentSection = name;
        config.currentState = name;
        // -1 defers the clock: the next step stamps the start, so a duration counts from the first
        // frame processed after the switch.
        sectionStart = -1;
        sectionFilters.clear();
        if (section.filterList != null) {
            for (String filterName : section.filterList) {
                // Names that don't match a known filter are skipped.
                BaseFaceFilter filter = namedFilters.get(filterName);
                if (filter != null) {
                    sectionFilters.add(filter);
                }
            }
        }
    }

    @Override
    public List<BaseFaceFilter> getFilters() {
        // CompositeFilter draws and forwards events through this method, so only the current
        // section's filters take part.
        return sectionFilters;
    }

    /** Drops every filter of the given class from the effect. */
    public void removeFilterOfType(Class<?> type) {
        Iterator<Map.Entry<String, BaseFaceFilter>> it = namedFilters.entrySet().iterator();
        while (it.hasNext()) {
            BaseFaceFilter filter = it.next().getValue();
            if (type.isInstance(filter)) {
                it.remove();
                // The filter is dropped from the group list and from the current section, and
                // expandFilters is then run again on the smaller group.
                addedFilters.remove(filter);
                sectionFilters.remove(filter);
            }
        }
        expandFilters();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        if (filterListener != null) {
            // The reported face count is the largest of the config's count and every expanded
            // filter's count. params is the first expanded filter that implements FilterParams, or
            // null if none does.
            int faceCount = config.getFaceCount();
            FilterParams params = null;
            for (BaseFaceFilter filter : expandedFilters) {
                faceCount = Math.max(faceCount, filter.getFaceCount());
                if (params == null && filter instanceof FilterParams) {
                    params = (FilterParams) filter;
                }
            }
            filterListener.onFilterInitialized(faceCount, currentSection, -1, 65535, getTag(), params);
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The base class sizes only the current section's filters. The remaining filters are sized
        // here, and the section filters are excluded so none is sized twice.
        for (BaseFaceFilter filter : expandedFilters) {
            if (!sectionFilters.contains(filter)) {
                filter.onOutputSizeChanged(width, height);
            }
        }
    }

    @Override
    public String getTag() {
        // Null detect flags are reported as an empty tag.
        return config.detectFlags == null ? "" : config.detectFlags;
    }

    @Override
    public FaceInfo[] processFrame(FaceFrame frame, int width, int height) {
        FaceInfo[] faces = super.processFrame(frame, width, height);
        // Wall-clock milliseconds drive the section durations.
        step(frame, System.currentTimeMillis());
        return faces;
    }

    /** Takes the transition whose trigger fires now, if any. */
    void step(FaceFrame frame, long now) {
        // The first step after entering a section starts that section's clock.
        if (sectionStart < 0) {
            sectionStart = now;
        }
        Map<Integer, FilterGroup2.TransitionEntry> transitions =
                config.transitions == null ? null : config.transitions.get(currentSection);
        if (transitions == null || transitions.isEmpty()) {
            return;
        }
        // Transitions are checked in the map's iteration order, and only when at least one face is
        // present. The first firing trigger wins, and the duration check is skipped for that
        // frame.
        for (Map.Entry<Integer, FilterGroup2.TransitionEntry> entry : transitions.entrySet()) {
            if (frame != null && frame.faceCount > 0 && isTriggered(frame, entry.getKey())) {
                enterSection(entry.getValue().newSection);
                return;
            }
        }
        FilterGroup2.SectionEntry section = config.sections.get(currentSection);
        // Durations are in milliseconds. For example, with duration 3000 and a start at 10000, the
        // switch happens on the first step at 13000 or later. The target is the first transition
        // in the map's iteration order.
        if (section != null && section.duration > 0 && now - sectionStart >= section.duration) {
            enterSection(transitions.values().iterator().next().newSection);
        }
    }

    /**
     * Trigger types other than 0, 5 and 17 never fire.
     */
    static boolean isTriggered(FaceFrame frame, int triggerType) {
        switch (triggerType) {
            case 0:
                return frame.isMouthOpen();
            case 5:
                return frame.isTriggerType5Active();
            case 17:
                return frame.isTriggerType17Active();
            default:
                return false;
        }
    }
}
