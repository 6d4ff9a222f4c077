/*
 * Rating-prompt variant of ConfirmDialog that uses its own layout and, after the base onCreate,
 * sets the content, cancel and go-to-store texts from string resources.
 */
package com.draletro.beauty.scoreguide;

import android.content.Context;
import android.os.Bundle;

import com.draletro.beauty.uimodule.widget.ConfirmDialog;
import com.meiyanmeizhuangzipaixangji.com.R;

public class ScoreGuideConfirmDialog extends ConfirmDialog {
    public ScoreGuideConfirmDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentText(this.context.getResources().getString(R.string.score_guide_dialog_content));
        setCancelText(this.context.getResources().getString(R.string.score_guide_dialog_cancel));
        setConfirmText(this.context.getResources().getString(R.string.score_guide_dialog_to_store));
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_score_guide_confirm_dialog;
    }
}
