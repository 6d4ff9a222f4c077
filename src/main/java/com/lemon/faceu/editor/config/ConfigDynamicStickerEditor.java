/*
 * Shows one transition given through setData and, on save, builds a new StateEntry from the form
 * instead of changing the old one, then hands old and new to the parent through FramePairCallback.
 * setData has to run before the view is created, because showData reads the state right away. Two
 * tag lists of section names fill the two section fields.
 */
package com.lemon.faceu.editor.config;

import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.ArrayList;

/**
 * Edits one transition of a state machine: the section it leaves, the trigger, the section it
 * enters and how long that lasts. The effect's section names are listed under both section
 * fields; a tap fills the field.
 */
public class ConfigDynamicStickerEditor extends ConfigEditor {
    ArrayList<String> sectionNames;
    MultiSectionConfigFragment.StateEntry state;

    public void setData(ArrayList<String> sectionNames, MultiSectionConfigFragment.StateEntry state) {
        this.sectionNames = sectionNames;
        this.state = state;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_state_machine_config;
    }

    @Override
    void showData() {
        setText(R.id.et_old_section_name, state.triggerKey);
        checkValue(TRIGGER_BUTTONS, TRIGGER_VALUES, state.triggerType);
        setText(R.id.et_new_section_name, state.state.newSection);
        setText(R.id.et_time_out_duration, state.state.duration);
        // A tap replaces the whole field text with the tapped name.
        showTags(R.id.tagview1, sectionNames, new TagListener() {
            @Override
            public void onTag(String name) {
                setText(R.id.et_old_section_name, name);
            }
        });
        showTags(R.id.tagview2, sectionNames, new TagListener() {
            @Override
            public void onTag(String name) {
                setText(R.id.et_new_section_name, name);
            }
        });
    }

    @Override
    void saveData() {
        MultiSectionConfigFragment.StateEntry changed = new MultiSectionConfigFragment.StateEntry();
        // An emptied name or duration field keeps the old value, and the trigger keeps its old
        // value when no button is checked.
        changed.triggerKey = textOr(R.id.et_old_section_name, state.triggerKey);
        changed.triggerType = checkedValue(TRIGGER_BUTTONS, TRIGGER_VALUES, state.triggerType);
        changed.state = new FilterGroup2.TransitionEntry();
        changed.state.newSection = textOr(R.id.et_new_section_name, state.state.newSection);
        changed.state.duration = longOf(R.id.et_time_out_duration, state.state.duration);
        ((ConfigArrays.FramePairCallback) getParentFragment()).onChanged(state, changed);
    }
}
