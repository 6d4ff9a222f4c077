/*
 * Shows one section given through setData and, on save, builds a new SectionEntry from the form,
 * passing old and new to the parent through TextureInfoPairCallback; the old section is not
 * changed. The filter names passed in become tags that append to the filter list field.
 */
package com.lemon.faceu.editor.config;

import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.ArrayList;

/**
 * Edits one section of a state machine: its name, tips, duration and the filters it shows. The
 * effect's filter names are listed below; a tap adds one to the section's list.
 */
public class ConfigSectionEditor extends ConfigEditor {
    ArrayList<String> filterNames;
    FilterGroup2.SectionEntry section;

    public void setData(ArrayList<String> filterNames, FilterGroup2.SectionEntry section) {
        this.filterNames = filterNames;
        this.section = section;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_section_config;
    }

    @Override
    void showData() {
        setText(R.id.et_section_name, section.sectionName);
        setText(R.id.et_section_tips, section.tips);
        setText(R.id.et_tips_duration, section.duration);
        setText(R.id.et_section_filter_list, ConfigArrays.listToString(section.filterList));
        showTags(R.id.tagview, filterNames, new TagListener() {
            @Override
            public void onTag(String name) {
                // Appends with a comma, so "a" followed by a tap on "b" gives "a,b"; an empty
                // field takes the name alone, and tapping a name twice adds it twice.
                String list = text(R.id.et_section_filter_list);
                setText(R.id.et_section_filter_list, StringUtils.isEmpty(list) ? name : list + "," + name);
            }
        });
    }

    @Override
    void saveData() {
        FilterGroup2.SectionEntry changed = new FilterGroup2.SectionEntry();
        changed.sectionName = textOr(R.id.et_section_name, section.sectionName);
        // Tips use text, so an emptied field clears them, while the name and duration keep their
        // old values.
        changed.tips = text(R.id.et_section_tips);
        changed.duration = intOf(R.id.et_tips_duration, section.duration);
        changed.filterList = listOf(R.id.et_section_filter_list);
        ((ConfigArrays.TextureInfoPairCallback) getParentFragment()).onChanged(section, changed);
    }
}
