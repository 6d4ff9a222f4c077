/*
 * Drives the ShutterButton found by ShutterButtonHolder, mostly by forwarding visibility, reset,
 * record and click settings straight to the button. The record transitions pair a vertical slide
 * with a scale change in one AnimatorSet, and hideWithBounce resets the button before a short
 * scale animation. Only reset, setClickable and isClickable check for a missing button; the other
 * methods expect it to have been found.
 */
package com.draletro.beauty.camera.controller.main.shutter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.draletro.beauty.camera.ShutterButton;
import com.draletro.beauty.camera.controller.ControllerParams;
import com.draletro.beauty.camera.controller.main.ControllerTarget;

class ShutterButtonPresenter extends ControllerParams {
    private ObjectAnimator scaleAnimator;

    private ShutterButtonHolder holder;

    public ShutterButtonPresenter(ControllerTarget controllerTarget, int id) {
        super(controllerTarget, id);
        // The cast throws ClassCastException for any other ControllerTarget.
        holder = (ShutterButtonHolder) controllerTarget;
    }

    /**
     * Registering a listener also turns up-clicks off, so they stay off until setClickable(true)
     * is called.
     */
    public void setShutterListener(ShutterButton.ShutterNormalVideoEventListener listener) {
        holder.shutterButton.setShutterNormalVideoEventListener(listener);
        holder.shutterButton.setUpClickAble(false);
    }

    public void reset(int state) {
        if(holder.shutterButton != null) {
            holder.shutterButton.reset(state);
        }
    }

    public void setRecordDuration(float recordDuration) {
        holder.shutterButton.setRecordDuration(recordDuration);
    }

    public void setButtonStatus(int state) {
        holder.shutterButton.setButtonStatus(state);
    }

    public void show() {
        holder.shutterButton.setVisibility(View.VISIBLE);
    }

    public void hide() {
        holder.shutterButton.setVisibility(View.GONE);
    }
    public void clearRecordState() {
        holder.shutterButton.resetRecordState();
    }

    public void showAndReset() {
        holder.shutterButton.setVisibility(View.VISIBLE);
        holder.shutterButton.reset(1002);
    }
    /**
     * Example: state 0 gives setCaptureEnabled(true), while state 1 gives false.
     */
    public void setCaptureEnabled(int state) {
        holder.shutterButton.setCaptureEnabled(state == 0);
    }
    public void enableRecordMode() {
        holder.shutterButton.enableRecordMode();
    }
    public void disableRecordMode() {
        holder.shutterButton.disableRecordMode();
    }
    /**
     * The button slides down by 55 dp converted to pixels while scaling from 1 to 0.625, both in
     * 100 ms; onShrinkForRecord runs before the animation starts. The "scale" property is applied
     * through a setScale setter that ObjectAnimator finds by name.
     */
    protected void shrinkForRecord() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(holder.shutterButton,"translationY", 0, DeviceInfo.dpToPx(55));
        ObjectAnimator ObjectAnimatorS = ObjectAnimator.ofFloat(holder.shutterButton,"scale", 1, 0.625f);
        holder.shutterButton.onShrinkForRecord();
        AnimatorSet animatorset = new AnimatorSet();
        animatorset.playTogether(objectAnimator,ObjectAnimatorS);
        animatorset.setDuration(100L);
        animatorset.start();
    }
    /**
     * Exact reverse of shrinkForRecord, ending at translationY 0 and scale 1.
     */
    protected void restoreFromRecord() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(holder.shutterButton,"translationY", DeviceInfo.dpToPx(55),0);
        ObjectAnimator ObjectAnimatorS = ObjectAnimator.ofFloat(holder.shutterButton,"scale", 0.625f,1);
        holder.shutterButton.onRestoreFromRecord();
        AnimatorSet animatorset = new AnimatorSet();
        animatorset.playTogether(objectAnimator,ObjectAnimatorS);
        animatorset.setDuration(100L);
        animatorset.start();
    }

    /**
     * Clears recording, hides and resets the button first, then runs a 10 ms scale from 1.15 to 1
     * on the hidden view; the animator is kept in scaleAnimator and replaced on each call.
     */
    protected void hideWithBounce() {
        holder.shutterButton.resetRecordState();
        holder.shutterButton.setVisibility(View.GONE);
        holder.shutterButton.reset(1002);

        scaleAnimator = ObjectAnimator.ofFloat(holder.shutterButton, "scale", 1.15f, 1);
        scaleAnimator.setDuration(10);
        scaleAnimator.start();
    }

    protected void startAnimation(Animation animation) {
        holder.shutterButton.startAnimation(animation);
    }

    public void setVisibility(int state) {
        holder.shutterButton.setVisibility(state);
    }

    public void setClickable(boolean clickable) {
        if(holder.shutterButton != null){
            holder.shutterButton.setUpClickAble(clickable);
        }
    }

    /**
     * Returns false instead of throwing when the holder or its button is null.
     */
    public boolean isClickable() {
        if(holder != null && holder.shutterButton != null)
            return holder.shutterButton.isUpClickAble();
        else
            return false;
    }

    public int getViewHeight() {
        return holder.shutterButton.getViewHeight();
    }
}
