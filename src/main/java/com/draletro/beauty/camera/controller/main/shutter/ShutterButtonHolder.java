/*
 * Looks up the btn_shutter view under the given parent and exposes it as a package-visible field
 * for ShutterButtonPresenter.
 */
package com.draletro.beauty.camera.controller.main.shutter;

import android.view.View;

import com.draletro.beauty.camera.ShutterButton;
import com.draletro.beauty.camera.controller.main.ControllerTarget;
import com.meiyanmeizhuangzipaixangji.com.R;

class ShutterButtonHolder implements ControllerTarget {
    ShutterButton shutterButton;

    ShutterButtonHolder(View parentView) {
        shutterButton = parentView.findViewById(R.id.btn_shutter);
    }
}
