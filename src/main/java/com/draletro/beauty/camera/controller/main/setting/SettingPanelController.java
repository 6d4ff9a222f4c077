/*
 * Composite listener that owns a CameraSettingHandler and a MultiGridPanel and routes each
 * SettingEventListener call to one or both. Lifecycle, zoom, orientation, refresh, visibility,
 * close, hide and preview-size calls go to both panels, camera handler first. Panel queries,
 * setting enable, the if-open methods, panel hide and camera switch go only to the camera handler,
 * while grid enable and the multi-grid query go only to the grid panel.
 */
package com.draletro.beauty.camera.controller.main.setting;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.meiyanmeizhuangzipaixangji.com.R;

public class SettingPanelController implements SettingEventListener, SettingHideable {

    private CameraSettingHandler cameraSettingPanel;

    private MultiGridPanel multiGridPanel;

    /**
     * Each panel is built on its own child view found by id and receives this controller as its
     * SettingHideable, so panel code can reach hideSettingIfShown below.
     */
    public SettingPanelController(View rootView, SettingCallback callback) {
        this.cameraSettingPanel = new CameraSettingHandler(rootView.findViewById(R.id.rl_camera_setting_content),callback, this);
        this.multiGridPanel = new MultiGridPanel(rootView.findViewById(R.id.rl_multi_grid_content), callback, this);
    }

    @Override
    public void setPanelVisible(boolean visible) {
        cameraSettingPanel.setPanelVisible(visible);
        multiGridPanel.setPanelVisible(visible);
    }

    /**
     * Short-circuit ||: the grid panel sees a key only when the camera handler returns false, for
     * example every volume key and Back with panel 2 closed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return cameraSettingPanel.onKeyDown(keyCode, event) ||
                multiGridPanel.onKeyDown(keyCode, event);
    }

    @Override
    public void onPanelHide() {
        cameraSettingPanel.onPanelHide();
    }

    @Override
    public boolean onBackPressed() {
        // Both panels close on Back (not short-circuited); panel state stays the camera panel's.
        return cameraSettingPanel.onBackPressed() | multiGridPanel.onBackPressed();
    }

    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        return cameraSettingPanel.onTouchIntercept(event) ||
                multiGridPanel.onTouchIntercept(event);
    }

    @Override
    public void closePanel() {
        cameraSettingPanel.closePanel();
        multiGridPanel.closePanel();
    }

    /**
     * Panel queries and states come only from the camera handler; the grid panel is never asked.
     */
    @Override
    public boolean isPanelShowing(int panelId) {
        return cameraSettingPanel.isPanelShowing(panelId);
    }

    @Override
    public int getPanelState(int id) {
        return cameraSettingPanel.getPanelState(id);
    }

    @Override
    public void onResume() {
        cameraSettingPanel.onResume();
        multiGridPanel.onResume();
    }

    @Override
    public void onZoomChanged(float zoom) {
        cameraSettingPanel.onZoomChanged(zoom);
        multiGridPanel.onZoomChanged(zoom);
    }

    @Override
    public void onPause() {
        cameraSettingPanel.onPause();
        multiGridPanel.onPause();
    }

    @Override
    public void hidePanel() {
        cameraSettingPanel.hidePanel();
        multiGridPanel.hidePanel();
    }

    @Override
    public void onOrientationChanged() {
        cameraSettingPanel.onOrientationChanged();
        multiGridPanel.onOrientationChanged();
    }

    @Override
    public void onRefresh() {
        cameraSettingPanel.onRefresh();
        multiGridPanel.onRefresh();
    }

    /**
     * Read from the grid panel, not from the camera handler's panel-4 check.
     */
    @Override
    public boolean isMultiGridShowing() {
        return multiGridPanel.isMultiGridShowing();
    }

    @Override
    public void setSettingEnabled(boolean enabled) {
        cameraSettingPanel.setSettingEnabled(enabled);
    }

    @Override
    public void setGridEnabled(boolean enabled) {
        multiGridPanel.setGridEnabled(enabled);
    }

    @Override
    public boolean closeSettingIfOpen() {
        return cameraSettingPanel.closeSettingIfOpen();
    }

    @Override
    public boolean dismissSettingIfOpen() {
        return cameraSettingPanel.dismissSettingIfOpen();
    }

    @Override
    public void onCameraSwitch() {
        cameraSettingPanel.onCameraSwitch();
    }

    @Override
    public void onPreviewSizeChanged(int previewWidth, int previewHeight) {
        cameraSettingPanel.onPreviewSizeChanged(previewWidth, previewHeight);
        multiGridPanel.onPreviewSizeChanged(previewWidth, previewHeight);
    }

    /**
     * Both panels are asked, camera handler first, so one call reaches whichever has settings
     * open.
     */
    @Override
    public void hideSettingIfShown() {
        cameraSettingPanel.hideSettingIfShown();
        multiGridPanel.hideSettingIfShown();
    }
}
