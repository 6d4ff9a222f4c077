package com.lemon.faceu.editor.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draletro.beauty.uimodule.fragment.FullScreenFragment;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2;
import com.lemon.faceu.openglfilter.gpuimage.sticker.StickerItem;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.List;

/**
 * Base of the editor pages that MultiSectionConfigFragment and StickerConfigFragment open over
 * themselves. A page shows its data in its form; the done button or back writes the form back and
 * hands the edit to the parent fragment through one of the ConfigArrays callbacks.
 * A filter page edits either a state-machine FilterEntry (setEntry; answered through
 * ShapeInfoPairCallback) or a bare sticker of an item list (setItem; answered through
 * ItemPairCallback). The edited effect object is changed in place.
 */
public abstract class ConfigEditor extends FullScreenFragment {
    /** Trigger types in the order of the rb_trigger_type_* buttons (labels as in the state list). */
    static final int[] TRIGGER_BUTTONS = {R.id.rb_trigger_type_open_mouth, R.id.rb_trigger_type_face_appear,
            R.id.rb_trigger_type_kiss, R.id.rb_trigger_type_timeout, R.id.rb_trigger_type_blink,
            R.id.rb_trigger_type_raise_brow};
    /**
     * Parallel to TRIGGER_BUTTONS: open mouth 0, face appear 2, kiss 3, timeout 4, blink 5, raise
     * brow 17.
     */
    static final int[] TRIGGER_VALUES = {0, 2, 3, 4, 5, 17};

    View editorView;
    FilterGroup2.FilterEntry entry;
    StickerItem item;
    /**
     * Set on the first save, so done, back, or repeated back presses write and answer the parent
     * only once.
     */
    boolean committed = false;

    public void setEntry(FilterGroup2.FilterEntry entry) {
        this.entry = entry;
        // A sticker target doubles as the item the sticker pages edit. Any other target leaves
        // item unset.
        if (entry.target instanceof StickerItem) {
            this.item = (StickerItem) entry.target;
        }
    }

    /**
     * Without an entry, answerSticker goes through ItemPairCallback.
     */
    public void setItem(StickerItem item) {
        this.item = item;
    }

    /** Fills the form from the data. */
    abstract void showData();

    /** Writes the form back and tells the parent. */
    abstract void saveData();

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        editorView = view;
        View done = view.findViewById(R.id.editor_done);
        // A layout without a done button relies on back alone.
        if (done != null) {
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves through onBackPressed while the views still exist, then closes the
                    // page.
                    onBackPressed();
                    finish();
                }
            });
        }
        // Filled only after editorView is set, because every helper looks its views up in it.
        showData();
    }

    @Override
    public void onBackPressed() {
        // Before initView there is no form to read, and the helpers would fail on a null
        // editorView.
        if (!committed && editorView != null) {
            committed = true;
            saveData();
        }
    }

    // ---- the entry and sticker fields shared by the filter pages ----

    void showEntry() {
        // A bare sticker from setItem has no entry, so the name and reload fields are hidden.
        boolean hasEntry = entry != null;
        setVisible(R.id.et_name, hasEntry);
        setVisible(R.id.rg_reload, hasEntry);
        if (hasEntry) {
            setText(R.id.et_name, entry.name);
            setChecked(R.id.rb_reload_true, entry.reload);
            setChecked(R.id.rb_reload_false, !entry.reload);
        }
    }

    /**
     * A copy of the entry under the name in the form, holding the same (edited) target.
     */
    FilterGroup2.FilterEntry readEntry() {
        // A new entry, so the parent gets both old and new. The target is shared, so edits to it
        // are already in place.
        FilterGroup2.FilterEntry changed = new FilterGroup2.FilterEntry();
        changed.name = textOr(R.id.et_name, entry.name);
        // The path is not in the form and is carried over as it is.
        changed.path = entry.path;
        changed.reload = isChecked(R.id.rb_reload_true, entry.reload);
        changed.target = entry.target;
        return changed;
    }

    void showSticker() {
        // showSticker and readSticker pair the same ids with the same fields: et_framecnt with
        // duration, et_frame_duration with layer, et_audio_name with iconPath. Both must keep this
        // pairing.
        setText(R.id.et_folder_name, item.name);
        setText(R.id.et_width, item.width);
        setText(R.id.et_height, item.height);
        setText(R.id.et_framecnt, item.duration);
        setText(R.id.et_frame_duration, item.layer);
        checkValue(TRIGGER_BUTTONS, TRIGGER_VALUES, item.type);
        setChecked(R.id.rb_show_util_finish_true, item.mirrored);
        setChecked(R.id.rb_show_util_finish_false, !item.mirrored);
        setText(R.id.et_audio_name, item.iconPath);
        setChecked(R.id.rb_audio_align_true, item.dynamic);
        setChecked(R.id.rb_audio_align_false, !item.dynamic);
    }

    void readSticker() {
        // An empty name keeps the old one, while an empty icon path field clears it.
        item.name = textOr(R.id.et_folder_name, item.name);
        item.width = intOf(R.id.et_width, item.width);
        item.height = intOf(R.id.et_height, item.height);
        item.duration = intOf(R.id.et_framecnt, item.duration);
        item.layer = intOf(R.id.et_frame_duration, item.layer);
        // With no trigger checked, item.type is kept. So a type with no button shows none checked
        // and survives the save.
        item.type = checkedValue(TRIGGER_BUTTONS, TRIGGER_VALUES, item.type);
        item.mirrored = isChecked(R.id.rb_show_util_finish_true, item.mirrored);
        item.iconPath = text(R.id.et_audio_name);
        item.dynamic = isChecked(R.id.rb_audio_align_true, item.dynamic);
    }

    /**
     * Hands an edited sticker to the parent: as an entry in a state machine, or as an item of a
     * list.
     */
    void answerSticker() {
        // The parent must implement the matching callback, or the cast throws. A bare item is
        // passed as both old and new, since it was edited in place.
        if (entry != null) {
            ((ConfigArrays.ShapeInfoPairCallback) getParentFragment()).onChanged(entry, readEntry());
        } else {
            ((ConfigArrays.ItemPairCallback) getParentFragment()).onChanged(item, item);
        }
    }

    // ---- form helpers ----

    void setVisible(int id, boolean visible) {
        View view = editorView.findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    void setText(int id, Object value) {
        TextView view = (TextView) editorView.findViewById(id);
        if (view != null) {
            // Any value shows through String.valueOf; null shows as empty.
            view.setText(value == null ? "" : String.valueOf(value));
        }
    }

    /** The trimmed text of a field ("" when the form has no such field). */
    String text(int id) {
        TextView view = (TextView) editorView.findViewById(id);
        // Trimmed, so a field holding only spaces counts as empty.
        return view == null ? "" : view.getText().toString().trim();
    }

    String textOr(int id, String defValue) {
        String value = text(id);
        // An empty field keeps defValue, so textOr can never clear a value.
        return StringUtils.isEmpty(value) ? defValue : value;
    }

    int intOf(int id, int defValue) {
        return StringUtils.parseInt(text(id), defValue);
    }

    long longOf(int id, long defValue) {
        return StringUtils.parseLong(text(id), defValue);
    }

    float floatOf(int id, float defValue) {
        String value = text(id);
        try {
            // Text that does not parse, such as "1.2.3", also falls back to defValue.
            return StringUtils.isEmpty(value) ? defValue : Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    void setChecked(int id, boolean checked) {
        CompoundButton view = (CompoundButton) editorView.findViewById(id);
        if (view != null) {
            view.setChecked(checked);
        }
    }

    boolean isChecked(int id, boolean defValue) {
        CompoundButton view = (CompoundButton) editorView.findViewById(id);
        // A missing button reports defValue, so the layout decides whether the old value survives.
        return view == null ? defValue : view.isChecked();
    }

    /** Checks the button standing for value; a value without a button checks none. */
    void checkValue(int[] buttons, int[] values, int value) {
        // values must be at least as long as buttons, or the lookup throws; values beyond the
        // buttons are ignored.
        for (int i = 0; i < buttons.length; i++) {
            setChecked(buttons[i], values[i] == value);
        }
    }

    /** The value of the checked button, or defValue when none is checked. */
    int checkedValue(int[] buttons, int[] values, int defValue) {
        // The first checked button wins, in array order.
        for (int i = 0; i < buttons.length; i++) {
            if (isChecked(buttons[i], false)) {
                return values[i];
            }
        }
        return defValue;
    }

    /** A list field: empty text is an empty list (not [""]). */
    List<String> listOf(int id) {
        List<String> list = ConfigArrays.parseStringList(text(id));
        // Only a lone empty element is dropped; empty items among others stay in the list.
        if (list.size() == 1 && StringUtils.isEmpty(list.get(0))) {
            list.clear();
        }
        return list;
    }

    /**
     * Fills a tag container with one tapped row per name; a tap hands the name to the listener.
     */
    void showTags(int containerId, List<String> names, final TagListener listener) {
        ViewGroup container = (ViewGroup) editorView.findViewById(containerId);
        if (container == null || names == null) {
            return;
        }
        // Cleared first, so showing the form again does not duplicate rows.
        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final String name : names) {
            View row = inflater.inflate(R.layout.tagview_item, container, false);
            ((TextView) row.findViewById(R.id.tv_tag_item_contain)).setText(name);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTag(name);
                }
            });
            container.addView(row);
        }
    }

    interface TagListener {
        void onTag(String name);
    }
}
