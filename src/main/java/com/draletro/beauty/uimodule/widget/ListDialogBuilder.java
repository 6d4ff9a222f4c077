package com.draletro.beauty.uimodule.widget;

import android.os.Bundle;

import com.draletro.beauty.uimodule.fragment.FuFragment;
import com.draletro.beauty.uimodule.provider.FragmentProvider;

import java.util.ArrayList;

/**
 * Builds a bottom menu: items with ids, an optional title and a cancel button. Everything is kept
 * in the params bundle, so the menu survives being re-created from its arguments. The picked id
 * comes back as a RESULT_OK result under "menufragment:result", in a bundle that also carries the
 * params; cancel gives RESULT_CANCELED.
 */
public class ListDialogBuilder {
    final Bundle params = new Bundle();
    final ArrayList<Integer> itemIds = new ArrayList<>();
    final ArrayList<String> itemTexts = new ArrayList<>();

    /**
     * Ids and texts are parallel lists matched by index. A duplicate id cannot be told apart in
     * the result.
     */
    public ListDialogBuilder addItem(int id, String text) {
        itemIds.add(id);
        itemTexts.add(text);
        return this;
    }

    public ListDialogBuilder setTitle(String title, String subtitle) {
        params.putString(ListDialogFragment.KEY_TITLE, title);
        params.putString(ListDialogFragment.KEY_SUBTITLE, subtitle);
        return this;
    }

    /**
     * @param visible whether the cancel button is shown
     * @param color   text colour of the cancel button
     */
    public ListDialogBuilder setCancelButton(String text, boolean visible, int color) {
        params.putString(ListDialogFragment.KEY_CANCEL_TEXT, text);
        params.putBoolean(ListDialogFragment.KEY_CANCEL_VISIBLE, visible);
        params.putInt(ListDialogFragment.KEY_CANCEL_COLOR, color);
        return this;
    }

    /**
     * The bundle the menu is started with; callers may add their own values, which come back in
     * both the request and the result bundle.
     */
    public Bundle getParams() {
        return params;
    }

    public FragmentProvider build() {
        // Items reach params only here, so the bundle from getParams holds no items before build.
        params.putIntegerArrayList(ListDialogFragment.KEY_ITEM_IDS, itemIds);
        params.putStringArrayList(ListDialogFragment.KEY_ITEM_TEXTS, itemTexts);
        return new FragmentProvider() {
            @Override
            public FuFragment createFragment() {
                // Each call makes a new fragment; the arguments come from getParams.
                return new ListDialogFragment();
            }

            @Override
            public Bundle getParams() {
                // The same bundle on every call, not a copy. BaseActivity writes the request code
                // into it, so builds from one builder share that code.
                return params;
            }
        };
    }
}
