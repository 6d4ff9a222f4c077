/*
 * Shutter-button controller built on AbstractController: createController wraps the root view in a
 * ShutterButtonHolder, bindController builds a ShutterButtonPresenter from that holder, and each
 * public method then forwards one call to the presenter. Because presenter is assigned only in
 * bindController, these methods need binding to have happened first.
 */
package com.draletro.beauty.camera.controller.main.shutter;

import android.view.View;
import android.view.animation.Animation;

import com.draletro.beauty.camera.ShutterButton;
import com.draletro.beauty.camera.controller.AbstractController;
import com.draletro.beauty.camera.controller.main.ControllerTarget;

public class ShutterButtonController extends AbstractController {

    private ShutterButtonPresenter presenter;

    public ShutterButtonController(View parentView, int id) {
        super(parentView, id);
    }

    @Override
    protected ControllerTarget createController(View rootView) {
        return new ShutterButtonHolder(rootView);
    }

    @Override
    protected void bindController(ControllerTarget controllerTarget, int id) {
        // The only assignment of presenter; every public method below dereferences it.
        presenter = new ShutterButtonPresenter(controllerTarget, id);
    }

    public void setShutterListener(ShutterButton.ShutterNormalVideoEventListener listener) {
        presenter.setShutterListener(listener);
    }

    public void reset(int state) {
        presenter.reset(state);
    }

    public void setRecordDuration(float recordDuration) {
        presenter.setRecordDuration(recordDuration);
    }

    public void setButtonStatus(int state) {
        presenter.setButtonStatus(state);
    }

    public void show() {
        presenter.show();
    }

    public void hide() {
        presenter.hide();
    }

    public void clearRecordState() {
        presenter.clearRecordState();
    }

    public void showAndReset() {
        presenter.showAndReset();
    }

    /**
     * The presenter enables capture only for state 0; any other value disables it.
     */
    public void setCaptureEnabled(int state) {
        presenter.setCaptureEnabled(state);
    }

    public void enableRecordMode() {
        presenter.enableRecordMode();
    }

    public void disableRecordMode() {
        presenter.disableRecordMode();
    }

    /**
     * Slide and scale run together for 100 ms; the offsets are set in ShutterButtonPresenter.
     */
    public void shrinkForRecord() {
        presenter.shrinkForRecord();
    }

    public void restoreFromRecord() {
        presenter.restoreFromRecord();
    }

    public void hideWithBounce() {
        presenter.hideWithBounce();
    }

    public void startAnimation(Animation animation) {
        presenter.startAnimation(animation);
    }

    public void setVisibility(int state) {
        this.presenter.setVisibility(state);
    }

    public void setClickable(boolean clickable) {
        presenter.setClickable(clickable);
    }

    public boolean isClickable() {
        return presenter.isClickable();
    }

    public int getViewHeight() {
        return presenter.getViewHeight();
    }
}
