/*
 * Builds its whole menu in code from the argument bundle: a half-transparent full-screen backdrop
 * and a white column at the bottom. The column holds optional title and subtitle rows, one row per
 * item id, and an optional cancel row. Tapping an item answers RESULT_OK with that id through
 * select, and tapping the backdrop or the cancel row answers RESULT_CANCELED through cancel; both
 * then finish the fragment. Because onCreateView rebuilds everything from the arguments, a
 * re-created fragment shows the same menu.
 */
package com.draletro.beauty.uimodule.widget;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletro.beauty.uimodule.fragment.FuFragment;

import java.util.ArrayList;

/**
 * The bottom menu made by ListDialogBuilder, laid over its host's content.
 */
public class ListDialogFragment extends FuFragment {
    public static final String KEY_RESULT = "menufragment:result";
    static final String KEY_ITEM_IDS = "menufragment:item_ids";
    static final String KEY_ITEM_TEXTS = "menufragment:item_texts";
    static final String KEY_TITLE = "menufragment:title";
    static final String KEY_SUBTITLE = "menufragment:subtitle";
    static final String KEY_CANCEL_TEXT = "menufragment:cancel_text";
    static final String KEY_CANCEL_VISIBLE = "menufragment:cancel_visible";
    static final String KEY_CANCEL_COLOR = "menufragment:cancel_color";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no arguments the fragment still shows the backdrop, with an empty menu.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        FrameLayout root = new FrameLayout(inflater.getContext());
        // Black at 0x80 alpha dims the host's content to about half.
        root.setBackgroundColor(0x80000000);
        root.setClickable(true);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        LinearLayout menu = new LinearLayout(inflater.getContext());
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundColor(Color.WHITE);
        // Clickable, so taps on the menu's background or its title rows stop here and never reach
        // the backdrop's cancel handler.
        menu.setClickable(true);
        // Gravity.BOTTOM pins the menu to the foot of the screen, and its height wraps its rows.
        root.addView(menu, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        String title = args.getString(KEY_TITLE);
        if (title != null) {
            menu.addView(makeRow(title, 0xFF333333, 16));
        }
        String subtitle = args.getString(KEY_SUBTITLE);
        if (subtitle != null) {
            menu.addView(makeRow(subtitle, 0xFF999999, 13));
        }

        ArrayList<Integer> ids = args.getIntegerArrayList(KEY_ITEM_IDS);
        ArrayList<String> texts = args.getStringArrayList(KEY_ITEM_TEXTS);
        // Ids and texts are paired by index, as ListDialogBuilder.addItem appends them together;
        // the loop counts over the ids, so both lists must have the same length.
        if (ids != null && texts != null) {
            for (int i = 0; i < ids.size(); i++) {
                // Held in a final local so each row's click listener reports its own id.
                final int id = ids.get(i);
                TextView item = makeRow(texts.get(i), 0xFF222222, 16);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(id);
                    }
                });
                menu.addView(item);
            }
        }

        // The cancel row is hidden unless setCancelButton asked for it; its colour defaults to the
        // same dark grey as the items.
        if (args.getBoolean(KEY_CANCEL_VISIBLE, false)) {
            TextView cancel = makeRow(args.getString(KEY_CANCEL_TEXT), args.getInt(KEY_CANCEL_COLOR, 0xFF222222), 16);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
            menu.addView(cancel);
        }
        return root;
    }

    TextView makeRow(String text, int color, int sizeSp) {
        TextView view = new TextView(getActivity());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setGravity(Gravity.CENTER);
        // 14 dp of padding on every side, converted for the screen density, for example 42 px at
        // density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * Answers RESULT_OK with the picked id, in a copy of the params.
     */
    void select(int id) {
        // Copies the arguments so that adding the result key leaves the fragment's own arguments
        // unchanged; any values the caller put in the params come back alongside the id.
        Bundle result = getArguments() != null ? new Bundle(getArguments()) : new Bundle();
        result.putInt(KEY_RESULT, id);
        setResultWithData(Activity.RESULT_OK, result);
        finish();
    }

    void cancel() {
        // Unlike select, sends no data bundle, so the caller gets no id.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }
}
