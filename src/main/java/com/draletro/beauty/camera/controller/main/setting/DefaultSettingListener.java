/*
 * No-op base for SettingEventListener: void methods do nothing and boolean methods return false,
 * so subclasses override only the events they handle and a super call means "not handled".
 * getPanelState is left unimplemented, so the class stays abstract and each concrete subclass must
 * supply it.
 */
package com.draletro.beauty.camera.controller.main.setting;

import android.view.KeyEvent;
import android.view.MotionEvent;

public abstract class DefaultSettingListener implements SettingEventListener {
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onPanelHide() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        return false;
    }

    @Override
    public void closePanel() {
    }

    @Override
    public boolean isPanelShowing(int panelId) {
        return false;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onZoomChanged(float zoom) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void hidePanel() {
    }

    @Override
    public void onOrientationChanged() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public boolean isMultiGridShowing() {
        return false;
    }

    @Override
    public boolean closeSettingIfOpen() {
        return false;
    }

    @Override
    public boolean dismissSettingIfOpen() {
        return false;
    }

    @Override
    public void setSettingEnabled(boolean enabled) {
    }

    @Override
    public void setPanelVisible(boolean visible) {
    }

    @Override
    public void onCameraSwitch() {
    }

    @Override
    public void onPreviewSizeChanged(int previewWidth, int previewHeight) {
    }

    @Override
    public void setGridEnabled(boolean enabled) {
    }

    public void hideSettingIfShown() {

    }
}
