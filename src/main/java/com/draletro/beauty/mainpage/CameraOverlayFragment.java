package com.draletro.beauty.mainpage;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.draletro.beauty.uimodule.fragment.FragmentResultListener;
import com.draletro.beauty.uimodule.fragment.FullScreenFragment;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * The camera page's fragment layer, a transparent full-screen fragment over the preview: the
 * pages opened from the camera (the upgrade prompt, the video decorate page) are its children, and
 * their results go on to the activity.
 */
public class CameraOverlayFragment extends FullScreenFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.layout_camera_overlay;
    }

    @Override
    protected int getBackgroundColor() {
        return R.color.camera_overlay_bg;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // The layer stays for the page's life: Back goes to its child pages or on to the activity.
        setFinishOnBack(false);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle args, Bundle data) {
        // The fragment's own handling comes first. The activity hears the result only when it
        // implements FragmentResultListener; otherwise the result stops here.
        super.onFragmentResult(requestCode, resultCode, args, data);
        Activity activity = getActivity();
        if (activity instanceof FragmentResultListener) {
            ((FragmentResultListener) activity).onFragmentResult(requestCode, resultCode, args, data);
        }
    }
}
