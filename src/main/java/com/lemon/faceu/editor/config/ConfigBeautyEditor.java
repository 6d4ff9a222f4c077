/*
 * Fills a form from the ShapeChangeFilter held by the state-machine entry and, on save, writes the
 * form back into that same filter object, then hands the entry to the parent through
 * ShapeInfoPairCallback. Name and reload come from the base class, and every other field is read
 * with the filter's current value as fallback. Face points live in one flat list tagged by group,
 * so the form splits them into five comma-separated fields and saving rebuilds the list from those
 * fields.
 */
package com.lemon.faceu.editor.config;

import com.lemon.faceu.openglfilter.gpuimage.group.ShapeChangeFilter;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.ArrayList;

/**
 * Edits a shape-change (deform) filter: folder, face count, resource loading, audio, trigger,
 * the eight time parameters, the resource list and the face points of each of five groups.
 */
public class ConfigBeautyEditor extends ConfigEditor {
    static final int[] RES_LOAD_BUTTONS = {R.id.rb_res_load_on_init, R.id.rb_res_load_async_on_use,
            R.id.rb_res_load_sync_on_use};
    /**
     * Parallel to RES_LOAD_BUTTONS: the button at index i stands for the value at index i.
     */
    static final int[] RES_LOAD_VALUES = {0, 1, 2};
    static final int[] POINT_LISTS = {R.id.et_face_point_list_1, R.id.et_face_point_list_2,
            R.id.et_face_point_list_3, R.id.et_face_point_list_4, R.id.et_face_point_list_5};

    @Override
    protected int getLayoutId() {
        return R.layout.layout_shape_info_config;
    }

    @Override
    void showData() {
        showEntry();
        ShapeChangeFilter filter = (ShapeChangeFilter) entry.target;
        setText(R.id.et_folder_name, filter.name);
        setText(R.id.et_max_face_count, filter.maxCount);
        checkValue(RES_LOAD_BUTTONS, RES_LOAD_VALUES, filter.resLoadType);
        setText(R.id.et_audio_name, filter.audio);
        setChecked(R.id.rb_audio_looping_true, filter.soundPlayMode == 1);
        setChecked(R.id.rb_audio_looping_false, filter.soundPlayMode != 1);
        checkValue(TRIGGER_BUTTONS, TRIGGER_VALUES, filter.type);
        setText(R.id.et_eight_param, ConfigArrays.floatArrayToString(filter.timeParams));
        setText(R.id.et_res_list, ConfigArrays.listToString(filter.resList));
        // Each group's field lists, in list order, the point indices whose groupIndex matches;
        // entries (group 0, point 3), (1, 7), (0, 5) give "3,5" in the first field and "7" in the
        // second.
        for (int group = 0; group < POINT_LISTS.length; group++) {
            StringBuilder builder = new StringBuilder();
            if (filter.pointEntries != null) {
                for (ShapeChangeFilter.ShapeChangePointEntry point : filter.pointEntries) {
                    if (point.groupIndex == group) {
                        builder.append(builder.length() == 0 ? "" : ",").append(point.pointIndex);
                    }
                }
            }
            setText(POINT_LISTS[group], builder.toString());
        }
    }

    @Override
    void saveData() {
        ShapeChangeFilter filter = (ShapeChangeFilter) entry.target;
        filter.name = textOr(R.id.et_folder_name, filter.name);
        filter.maxCount = intOf(R.id.et_max_face_count, filter.maxCount);
        filter.resLoadType = checkedValue(RES_LOAD_BUTTONS, RES_LOAD_VALUES, filter.resLoadType);
        // Read with text, not textOr, so an emptied field clears the audio name.
        filter.audio = text(R.id.et_audio_name);
        // Only 1 means looping; when the button exists, any other stored mode is saved as 0.
        filter.soundPlayMode = isChecked(R.id.rb_audio_looping_true, filter.soundPlayMode == 1) ? 1 : 0;
        filter.type = checkedValue(TRIGGER_BUTTONS, TRIGGER_VALUES, filter.type);
        // The effect always carries eight time parameters; a shorter list keeps the old ones.
        float[] timeParams = ConfigArrays.parseFloatArray(text(R.id.et_eight_param));
        // Nine or more numbers are stored as given, while seven leave the old array.
        if (timeParams.length >= 8) {
            filter.timeParams = timeParams;
        }
        filter.resList = listOf(R.id.et_res_list);
        // Rebuilt from the five fields, so points whose group lies outside 0 to 4 are not kept.
        filter.pointEntries = new ArrayList<>();
        for (int group = 0; group < POINT_LISTS.length; group++) {
            for (int pointIndex : ConfigArrays.parseIntArray(text(POINT_LISTS[group]))) {
                ShapeChangeFilter.ShapeChangePointEntry point = new ShapeChangeFilter.ShapeChangePointEntry();
                point.groupIndex = group;
                point.pointIndex = pointIndex;
                filter.pointEntries.add(point);
            }
        }
        ((ConfigArrays.ShapeInfoPairCallback) getParentFragment()).onChanged(entry, readEntry());
    }
}
