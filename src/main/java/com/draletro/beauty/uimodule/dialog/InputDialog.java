/*
 * Collects the dialog's texts in a Bundle through the setters and hands this same fragment to the
 * navigation code through asProvider(). onCreateView() builds the whole dialog in code: a
 * half-transparent full-screen shade holding a white box with the message and up to two buttons.
 * The shade and each button call answer(), which sets the result and then finishes the fragment.
 * The view reads the fragment arguments when they are present and otherwise falls back to the
 * setters' Bundle.
 */
package com.draletro.beauty.uimodule.dialog;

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
import com.draletro.beauty.uimodule.provider.FragmentProvider;

/**
 * A message with an OK and a cancel button, started for a result. OK answers RESULT_OK with a
 * copy of the params (so the caller gets back what it put in them); cancel, a tap outside or back
 * answer RESULT_CANCELED. Without OK text only the cancel button shows.
 */
public class InputDialog extends FuFragment {
    /**
     * These keys share one Bundle with any values the caller adds. The OK result is a copy of that
     * Bundle, so the caller gets these three keys back too.
     */
    static final String KEY_MESSAGE = "inputdialog:message";
    static final String KEY_OK_TEXT = "inputdialog:ok_text";
    static final String KEY_CANCEL_TEXT = "inputdialog:cancel_text";

    /**
     * The same object is exposed by getParams() and by the provider. Setter calls made after
     * asProvider() still reach it.
     */
    final Bundle params = new Bundle();

    public void setMessage(String message) {
        params.putString(KEY_MESSAGE, message);
    }

    public void setOkText(String text) {
        params.putString(KEY_OK_TEXT, text);
    }

    public void setCancelText(String text) {
        params.putString(KEY_CANCEL_TEXT, text);
    }

    public Bundle getParams() {
        return params;
    }

    public FragmentProvider asProvider() {
        return new FragmentProvider() {
            @Override
            public FuFragment createFragment() {
                // Returns this instance every time, not a fresh fragment.
                return InputDialog.this;
            }

            @Override
            public Bundle getParams() {
                return params;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments win over params. Once arguments exist, setter calls made only on params no
        // longer change what is shown.
        Bundle args = getArguments() != null ? getArguments() : params;
        FrameLayout root = new FrameLayout(inflater.getContext());
        // 0x80000000 is black at alpha 128, which is about half transparent.
        root.setBackgroundColor(0x80000000);
        // The clickable root catches taps that land outside the box and cancels.
        root.setClickable(true);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(Activity.RESULT_CANCELED);
            }
        });

        LinearLayout box = new LinearLayout(inflater.getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        // Clickable, so taps inside the box are consumed here and do not reach the root's cancel
        // handler.
        box.setClickable(true);
        int margin = dp(32);
        FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        boxParams.setMargins(margin, 0, margin, 0);
        root.addView(box, boxParams);

        TextView message = makeText(args.getString(KEY_MESSAGE), 0xFF222222);
        box.addView(message);

        LinearLayout buttons = new LinearLayout(inflater.getContext());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        box.addView(buttons);
        String cancelText = args.getString(KEY_CANCEL_TEXT);
        // Each button exists only when its text is non-null. With neither text set, the dialog can
        // be closed only through the shade.
        if (cancelText != null) {
            TextView cancel = makeText(cancelText, 0xFF666666);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(Activity.RESULT_CANCELED);
                }
            });
            // Zero width with weight 1 lets two buttons split the row equally, while a single
            // button fills it.
            buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        String okText = args.getString(KEY_OK_TEXT);
        if (okText != null) {
            TextView ok = makeText(okText, 0xFF11CA9D);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(Activity.RESULT_OK);
                }
            });
            buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return root;
    }

    int dp(int value) {
        // Converts dp to pixels and truncates. dp(32) at density 2.0 gives 64 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    TextView makeText(String text, int color) {
        TextView view = new TextView(getActivity());
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), dp(16), dp(16), dp(16));
        return view;
    }

    void answer(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            // The result is a copy, so later changes to params or the arguments do not alter what
            // the caller receives.
            setResultWithData(resultCode, getArguments() != null ? new Bundle(getArguments()) : new Bundle(params));
        } else {
            setResult(resultCode);
        }
        // Runs after the result is set in both branches, so the fragment closes with its result
        // already in place.
        finish();
    }

    @Override
    protected boolean isTransparent() {
        // Transparent, so the page underneath shows through the half-transparent shade.
        return true;
    }
}
