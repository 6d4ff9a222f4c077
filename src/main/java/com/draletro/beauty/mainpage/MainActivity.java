package com.draletro.beauty.mainpage;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.draletro.beauty.data.LaunchInitManager;
import com.draletro.beauty.uimodule.fragment.BaseActivity;
import com.lemon.faceu.sdk.utils.Logger;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * The launcher and camera page. Opening it starts the deferred launch work; it may be opened again
 * by a StartMainActivityEvent with the tab to show ("launch_case").
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView(FrameLayout contentView, Bundle savedInstanceState) {
        Logger.i(TAG, "launch_case: %s, from start event: %b", getIntent().getStringExtra("launch_case"),
                getIntent().getBooleanExtra("is_from_start_event", false));
        LaunchInitManager launchInitManager = LaunchInitManager.getInstance();
        if (launchInitManager != null) {
            launchInitManager.startLaunchThread();
        }
    }
}
