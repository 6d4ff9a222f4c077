/*
 * Wraps the DecorateExposureBar found by id inside the given view and exposes its translation and
 * level-listener setters. ExposureAnimator, in the same package, also reads exposureBar directly
 * to animate and hide it.
 */
package com.draletro.beauty.camera.controller.main.exposure;

import android.view.View;

import com.draletro.beauty.camera.controller.main.ControllerTarget;
import com.draletro.beauty.uimodule.view.DecorateExposureBar;
import com.meiyanmeizhuangzipaixangji.com.R;

public class ExposureBarHolder implements ControllerTarget {

    protected DecorateExposureBar exposureBar;

    public ExposureBarHolder(View view) {
        exposureBar = (DecorateExposureBar) view.findViewById(R.id.exposure_adjust_bar);
    }

    protected void setTranslationY(float translationY) {
        exposureBar.setTranslationY(translationY);
    }

    protected void setOnLevelChangeListener(DecorateExposureBar.OnLevelChangeListener listener) {
        exposureBar.setOnLevelChangeListener(listener);
    }

}
