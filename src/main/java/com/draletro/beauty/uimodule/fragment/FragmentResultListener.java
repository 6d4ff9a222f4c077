/*
 * Receives a finished fragment's request code, result code, its arguments and result data.
 */
package com.draletro.beauty.uimodule.fragment;

import android.os.Bundle;

public interface FragmentResultListener {
    void onFragmentResult(int requestCode, int resultCode, Bundle userArgs, Bundle data);
}
