package com.draletro.beauty.uimodule.provider;

import android.os.Bundle;

import com.draletro.beauty.uimodule.fragment.FuFragment;

/**
 * Makes a fragment to start, with its arguments.
 */
public interface FragmentProvider {
    FuFragment createFragment();

    /**
     * May return null; BaseActivity then starts the fragment with an empty bundle.
     */
    Bundle getParams();
}
