package com.draletro.beauty.decorate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * The save button of a decorate page: "Save", "Saving…" while a save runs, "Saved" once the
 * file exists; once saved it can also offer sharing.
 */
public class SaveButton extends TextView {
    private boolean saved;
    private boolean shareEnabled;

    public SaveButton(Context context) {
        super(context);
        // Starts as an enabled "Save".
        refresh();
    }

    public SaveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    /** true: the content is saved (the "saved" state); false: back to "save". */
    public void setSaveEnabled(boolean saved) {
        this.saved = saved;
        refresh();
    }

    public boolean isSaved() {
        return saved;
    }

    public void setShareEnabled(boolean enabled) {
        shareEnabled = enabled;
        refresh();
    }

    public boolean isShareEnabled() {
        return shareEnabled;
    }

    /**
     * Stays disabled until the next setSaveEnabled or setShareEnabled call refreshes it.
     */
    public void showSaving() {
        setText(R.string.decorate_saving);
        setEnabled(false);
    }

    private void refresh() {
        // Every refresh re-enables the button, ending the saving state.
        setEnabled(true);
        // shareEnabled only changes the text once saved.
        setText(saved ? (shareEnabled ? R.string.decorate_saved_share : R.string.decorate_saved) : R.string.decorate_save);
        setSelected(saved);
    }
}
