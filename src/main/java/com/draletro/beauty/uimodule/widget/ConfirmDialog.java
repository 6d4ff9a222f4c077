/*
 * Shows a message with confirm and cancel buttons from a layout. The three texts are kept in
 * fields so they can be set before the dialog's views exist; onCreate applies them once it
 * inflates the layout. A confirm listener, when set, is in charge of dismissing the dialog, while
 * cancel always dismisses after calling its listener.
 */
package com.draletro.beauty.uimodule.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * A message with a cancel and a confirm button; each button calls its listener with
 * BUTTON_NEGATIVE or BUTTON_POSITIVE.
 */
public class ConfirmDialog extends Dialog {
    protected Context context;
    private String contentText;
    private String cancelText;
    private String confirmText;
    private DialogInterface.OnClickListener confirmListener;
    private DialogInterface.OnClickListener cancelListener;

    public ConfirmDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * A subclass may return another layout, but onCreate uses btn_confirm and btn_cancel from it
     * without a null check; only tv_content may be absent.
     */
    public int getLayoutResId() {
        return R.layout.layout_confirm_dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirm listener that wants the dialog gone must dismiss it itself; the dialog
                // closes here only when no listener is set.
                if (confirmListener != null) {
                    confirmListener.onClick(ConfirmDialog.this, BUTTON_POSITIVE);
                } else {
                    dismiss();
                }
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(ConfirmDialog.this, BUTTON_NEGATIVE);
                }
                // Dismissed whether or not a cancel listener is set.
                dismiss();
            }
        });
        // Texts given before the dialog was shown are applied here, now that the views exist.
        applyTexts();
    }

    private void applyTexts() {
        setText(R.id.tv_content, contentText);
        setText(R.id.btn_cancel, cancelText);
        setText(R.id.btn_confirm, confirmText);
    }

    private void setText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        // Setters called before onCreate find no view and only store the text; a null text keeps
        // the text the layout already has.
        if (view != null && text != null) {
            view.setText(text);
        }
    }

    public void setContentText(String text) {
        contentText = text;
        applyTexts();
    }

    public void setCancelText(String text) {
        cancelText = text;
        applyTexts();
    }

    public void setConfirmText(String text) {
        confirmText = text;
        applyTexts();
    }

    public void setOnConfirmClickListener(DialogInterface.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setOnCancelClickListener(DialogInterface.OnClickListener listener) {
        cancelListener = listener;
    }

    public void setTitleText(String text) {
        // Sets the dialog window's title, not a view in the layout.
        setTitle(text);
    }
}
