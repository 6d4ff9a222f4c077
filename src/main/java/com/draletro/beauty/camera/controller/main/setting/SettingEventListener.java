/*
 * Contract for the setting panels: boolean methods report whether an event was consumed or a panel
 * is showing, and void methods relay lifecycle, camera and layout changes. SettingPanelController
 * implements it by fanning calls out to its two panels.
 */
package com.draletro.beauty.camera.controller.main.setting;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 用于处理设置相关的事件
 */
public interface SettingEventListener {

    void setPanelVisible(boolean visible);

    boolean onKeyDown(int keyCode, KeyEvent event);

    void onPanelHide();

    boolean onBackPressed();

    boolean onTouchIntercept(MotionEvent event);

    void closePanel();

    boolean closeSettingIfOpen();

    boolean dismissSettingIfOpen();

    /**
     * Panel ids are plain ints; the shown callers use 2 and 4, with 4 read as the multi-grid.
     */
    boolean isPanelShowing(int panelId);

    int getPanelState(int id);

    void onResume();

    void onZoomChanged(float zoom);

    void onPause();

    void hidePanel();

    void onOrientationChanged();

    void onRefresh();

    boolean isMultiGridShowing();

    void setSettingEnabled(boolean enabled);

    void setGridEnabled(boolean enabled);

    void onCameraSwitch();

    void onPreviewSizeChanged(int previewWidth, int previewHeight);
}
