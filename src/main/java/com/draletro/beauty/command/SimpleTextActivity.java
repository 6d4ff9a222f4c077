/*
 * Shows a block of text passed in the "text" extra in a single TextView, as CommandProcessor does
 * for version info, error logs and device ids.
 */
package com.draletro.beauty.command;

import android.os.Bundle;
import android.widget.TextView;

import com.draletro.beauty.uimodule.fragment.BaseActivity;
import com.meiyanmeizhuangzipaixangji.com.R;

public class SimpleTextActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_text);
        TextView tv = (TextView) findViewById(R.id.tv_simple_text);

        // Without extras the TextView keeps its layout text.
        if (null != getIntent() && null != getIntent().getExtras()) {
            tv.setText(getIntent().getExtras().getString("text"));
        }
    }
}
