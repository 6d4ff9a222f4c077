package com.draletro.beauty.uimodule.fragment;

import android.os.Bundle;

/**
 * Receives the result of one child fragment started for a result.
 */
public interface ResultCallback {
    /**
     * requestCode is the code the child was started under, so one callback can tell its requests
     * apart.
     */
    void onResult(int requestCode, int resultCode, Bundle args, Bundle data);
}
