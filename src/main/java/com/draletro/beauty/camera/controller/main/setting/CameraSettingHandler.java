/*
 * Adapts setting-panel events onto one SettingContentHelper, built from the root view, callback
 * and hideable passed to the constructor, and most overrides simply forward to it. Panel id 2
 * drives the Back key, onBackPressed, touch interception and the close, dismiss and hide-if-shown
 * methods, while id 4 is read as the multi-grid state. The key, back, touch and closePanel paths
 * call dismissPanel with true, whereas hidePanel and the three if-open methods pass false. When
 * panel 2 is not showing, touch interception and the two boolean if-open methods fall back to
 * DefaultSettingListener, whose versions return false.
 */
package com.draletro.beauty.camera.controller.main.setting;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class CameraSettingHandler extends DefaultSettingListener {

    /**
     * The three arguments go straight into the SettingContentHelper that every other method uses;
     * the callback is also kept in settingCallback.
     */
    public CameraSettingHandler(View rootView, SettingCallback callback, SettingHideable hideable) {
        contentHelper = new SettingContentHelper(rootView, callback, hideable);
        settingCallback = callback;
    }

    @Override
    public void setPanelVisible(boolean visible) {
        contentHelper.dismissPanel(visible);
    }

    /**
     * Volume keys dismiss with true but return false, so the key still reaches later handlers,
     * such as the grid panel in SettingPanelController's || chain. Back is consumed only while
     * panel 2 shows; any other key falls through to false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                contentHelper.dismissPanel(true);
                return false;
            case KeyEvent.KEYCODE_BACK:
                if (contentHelper.isPanelShowing(2)) {
                    contentHelper.dismissPanel(true);
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * super is the no-op from DefaultSettingListener, so the helper's onPanelHide does all the
     * work.
     */
    @Override
    public void onPanelHide() {
        super.onPanelHide();
        contentHelper.onPanelHide();
    }

    /**
     * Back is always consumed when panel 2 was open. Otherwise the panels are still dismissed, and
     * the event is consumed if panel 4 shows.
     */
    @Override
    public boolean onBackPressed() {
        boolean makeConsume = false;
        if (contentHelper.isPanelShowing(2)) {
            contentHelper.dismissPanel(true);
            makeConsume = true;
        }

        if (!makeConsume) {
            contentHelper.dismissPanel(true);
            makeConsume = contentHelper.isPanelShowing(4);
        }

        return makeConsume;
    }

    /**
     * A touch while panel 2 shows closes it and is swallowed; otherwise super returns false and
     * the touch passes on.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        boolean handled = false;
        if (contentHelper.isPanelShowing(2)) {
            contentHelper.dismissPanel(true);
            handled = true;
        } else {
            handled = super.onTouchIntercept(event);
        }
        return handled;
    }

    @Override
    public void closePanel() {
        contentHelper.dismissPanel(true);
    }

    @Override
    public boolean isPanelShowing(int panelId) {
        return contentHelper.isPanelShowing(panelId);
    }

    @Override
    public int getPanelState(int id) {
        return contentHelper.getPanelState(id);
    }

    @Override
    public void onResume() {
        contentHelper.onResume();
    }

    @Override
    public void onZoomChanged(float zoom) {
        contentHelper.onZoomChanged(zoom);
    }

    @Override
    public void onPause() {
        contentHelper.onPause();
    }

    /**
     * Passes false where closePanel passes true; what each flag does is decided inside
     * SettingContentHelper.
     */
    @Override
    public void hidePanel() {
        contentHelper.dismissPanel(false);
    }

    @Override
    public void onOrientationChanged() {
        contentHelper.onOrientationChanged();
    }

    @Override
    public void onRefresh() {
        contentHelper.onRefresh();
    }

    /**
     * Multi-grid state is read as panel 4 of the helper.
     */
    @Override
    public boolean isMultiGridShowing() {
        return contentHelper.isPanelShowing(4);
    }

    @Override
    public void setSettingEnabled(boolean enabled) {
        contentHelper.setSettingEnabled(enabled);
    }

    /**
     * Closes panel 2 with false, unlike the Back path; the result is true only if panel 2 was
     * showing, since super returns false.
     */
    @Override
    public boolean closeSettingIfOpen() {
        boolean handled = false;
        if (isPanelShowing(2)) {
            contentHelper.dismissPanel(false);
            handled = true;
        } else {
            handled = super.closeSettingIfOpen();
        }
        return handled;
    }

    /**
     * Same logic as closeSettingIfOpen, including the false flag and the fallback to super.
     */
    @Override
    public boolean dismissSettingIfOpen() {
        boolean handled = false;
        if (isPanelShowing(2)) {
            contentHelper.dismissPanel(false);
            handled = true;
        } else {
            handled = super.dismissSettingIfOpen();
        }
        return handled;
    }

    @Override
    public void onCameraSwitch() {
        contentHelper.onCameraSwitch();
    }

    @Override
    public void hideSettingIfShown() {
        if (contentHelper.isPanelShowing(2)) {
            contentHelper.dismissPanel(false);
        }
    }

    /**
     * Set only in the constructor; every override dereferences it.
     */
    private SettingContentHelper contentHelper;

    private SettingCallback settingCallback;

    @Override
    public void onPreviewSizeChanged(int previewWidth, int previewHeight) {
        this.contentHelper.onPreviewSizeChanged(previewWidth, previewHeight);
    }
}
