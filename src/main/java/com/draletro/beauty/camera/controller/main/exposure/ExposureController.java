/*
 * Exposure fine-tune controller: the super constructor creates an ExposureBarHolder and binds an
 * ExposureAnimator to it, after which the listener is attached. show and hide delegate to the
 * animator's fades.
 */
package com.draletro.beauty.camera.controller.main.exposure;

import android.view.View;

import com.draletro.beauty.camera.controller.AbstractController;
import com.draletro.beauty.camera.controller.main.ControllerTarget;

/**
 * 曝光细调控制器
 * */
public class ExposureController extends AbstractController {

    /**
     * Assigned from bindController during super(); it must keep no initializer, or it would be
     * reset to null after super() returns.
     */
    private ExposureAnimator animator;

    public ExposureController(View exposureBarHolder,
                              int offset, OnExposureChangeListener listener) {
        super(exposureBarHolder, offset);
        animator.setListener(listener);
    }

    @Override
    protected ControllerTarget createController(View view) {
        return new ExposureBarHolder(view);
    }

    @Override
    protected void bindController(ControllerTarget controller, int offset) {
        animator = new ExposureAnimator(controller, offset);
    }

    /**
     * 显示曝光细调
     * */
    public void show() {
        animator.fadeIn();
    }

    /**
     * 隐藏曝光细调
     * */
    public void hide() {
        animator.fadeOut();
    }

    public interface OnExposureChangeListener {

        /**
         * @param level 细调等级
         * */
        void onExposureChanged(float scale, int level);

    }

}
