/*
 * Drives the exposure fine-tune bar held by an ExposureBarHolder. It places the bar vertically and
 * turns the bar's level changes into an exposure value for an external listener. It fades the bar
 * in and out with 250 ms alpha animations, and visibility switches only when an animation ends. A
 * hide request from the bar itself goes through the same fadeOut as an external hide.
 */
package com.draletro.beauty.camera.controller.main.exposure;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.draletro.beauty.camera.CameraUiParams;
import com.draletro.beauty.camera.controller.ControllerParams;
import com.draletro.beauty.camera.controller.main.ControllerTarget;
import com.draletro.beauty.uimodule.view.DecorateExposureBar;

public class ExposureAnimator extends ControllerParams {

    /**
     * Set after construction by ExposureController; while it is null, level changes are dropped.
     */
    private ExposureController.OnExposureChangeListener listener;
    private ExposureBarHolder barHolder;

    public ExposureAnimator(ControllerTarget controller, int offset) {
        super(controller, offset);
        // The cast requires the target to be an ExposureBarHolder; any other ControllerTarget
        // fails here.
        this.barHolder = (ExposureBarHolder) controller;
        // Field initializers, including levelChangeListener, have already run at this point, so
        // init() registers a non-null listener.
        init();
    }

    public void setListener(ExposureController.OnExposureChangeListener listener) {
        this.listener = listener;
    }

    private void init() {
        // Sits below the preview top by half the gap between the screen width and 170 dp, plus
        // offset; e.g. a width of 1080 px with 170 dp as 510 px gives previewTopMargin + 285 +
        // offset.
        barHolder.setTranslationY(CameraUiParams.previewTopMargin
                + (DeviceInfo.getScreenWidth() - DeviceInfo.dpToPx(170.0F)) / 2 + offset);
        barHolder.setOnLevelChangeListener(levelChangeListener);
    }

    DecorateExposureBar.OnLevelChangeListener levelChangeListener = new DecorateExposureBar
            .OnLevelChangeListener() {

        protected final float minValue = -1.325F;
        protected final float maxValue = 0.85F;

        @Override
        public void onLevelSelected(int level) {
        }

        @Override
        public void onLevelChanged(int level) {
            if (listener != null) {
                listener.onExposureChanged(levelToValue(level), level);
            }
        }

        @Override
        public void onHideRequested() {
            fadeOut();
        }

        /**
         * 上半段线性映射到 (0, maxValue]，下半段映射到 [minValue, 0]
         * */
        private float levelToValue(int level) {
            int mid = 50;
            // Levels are flipped first, so low bar levels give positive values: level 20 becomes
            // 80, giving 30 × 0.017 = 0.51, while level 70 becomes 30, giving 20 × -0.0265 =
            // -0.53. Level 0 reaches 0.85, level 100 reaches -1.325 and level 50 gives 0.
            level = 100 - level;
            float value;
            if (level > mid) {
                level -= mid;
                value = level * 0.017F;
            } else {
                value = (mid - level) * -0.026500002F;
            }
            return value;
        }
    };

    /**
     * 渐隐
     * */
    protected void fadeOut() {
        DecorateExposureBar exposureBar = barHolder.exposureBar;
        // Returns when there is no bar or it is already hidden; a second call during a running
        // fade-out still sees VISIBLE and restarts the animation.
        if (exposureBar == null || exposureBar.getVisibility() == View.INVISIBLE) {
            return;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(250);
        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only here does visibility change, so getVisibility stays VISIBLE while the bar
                // fades.
                if (barHolder.exposureBar != null) {
                    barHolder.exposureBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        alphaAnimation.setAnimationListener(listener);
        barHolder.exposureBar.startAnimation(alphaAnimation);
    }

    /**
     * 渐显
     * */
    protected void fadeIn() {
        DecorateExposureBar exposureBar = barHolder.exposureBar;
        // Runs only from INVISIBLE, so show calls while the bar is shown do nothing.
        if (exposureBar.getVisibility() != View.INVISIBLE) {
            return;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(250);
        Animation.AnimationListener listener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (barHolder.exposureBar != null) {
                    barHolder.exposureBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        alphaAnimation.setAnimationListener(listener);
        barHolder.exposureBar.startAnimation(alphaAnimation);
        // The white style and onShow apply as soon as the fade starts, not when it ends.
        barHolder.exposureBar.setIsWhite(true);
        barHolder.exposureBar.onShow();
    }

}
