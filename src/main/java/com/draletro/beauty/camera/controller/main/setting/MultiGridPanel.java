/*
 * Adapts the grid drop-down to the setting-panel interface by wrapping its content view and a
 * MultiGridController built over it. The content view's visibility is the only panel state. Every
 * close path (back, volume keys, outside touch, pause, hide, close, setPanelVisible(false)) goes
 * through hideSettingIfShown.
 */
package com.draletro.beauty.camera.controller.main.setting;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The grid (preview ratio) drop-down as a setting panel (panel 4): key, touch and back close it.
 */
public class MultiGridPanel extends DefaultSettingListener implements SettingHideable {

    private static final int PANEL_GRID = 4;

    private final View gridContent;
    private final MultiGridController gridController;

    public MultiGridPanel(View gridContent, SettingCallback callback, SettingHideable hideable) {
        this.gridContent = gridContent;
        this.gridController = new MultiGridController(gridContent, callback, hideable);
    }

    public MultiGridController getGridController() {
        return gridController;
    }

    @Override
    public void setPanelVisible(boolean visible) {
        gridController.setButtonVisible(visible);
        if (!visible) {
            hideSettingIfShown();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                hideSettingIfShown();
                // Volume keys close the drop-down but return false, leaving the key to other
                // handlers.
                return false;
            case KeyEvent.KEYCODE_BACK:
                return onBackPressed();
            default:
                return false;
        }
    }

    @Override
    public boolean onBackPressed() {
        if (isPanelShowing(PANEL_GRID)) {
            hideSettingIfShown();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        // A touch is swallowed only when it closes an open drop-down; otherwise it passes on.
        return onBackPressed();
    }

    @Override
    public void closePanel() {
        hideSettingIfShown();
    }

    @Override
    public void hidePanel() {
        hideSettingIfShown();
    }

    @Override
    public void onPause() {
        hideSettingIfShown();
    }

    @Override
    public boolean isPanelShowing(int panelId) {
        return getPanelState(panelId) == 1;
    }

    @Override
    public boolean isMultiGridShowing() {
        return isPanelShowing(PANEL_GRID);
    }

    @Override
    public int getPanelState(int id) {
        // Only id 4 can read 1; any other id is always 0.
        return id == PANEL_GRID && gridContent.getVisibility() == View.VISIBLE ? 1 : 0;
    }

    @Override
    public void setGridEnabled(boolean enabled) {
        gridController.setButtonClickable(enabled);
        // Disabling dims the grid button and makes it unclickable, but an open drop-down stays
        // open.
        gridController.setButtonAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public void hideSettingIfShown() {
        if (gridContent.getVisibility() == View.VISIBLE) {
            // Hides the drop-down and unselects the grid button together so they stay in step;
            // does nothing when already hidden.
            gridController.setGridViewVisibility(View.GONE);
            gridController.setSelected(false);
        }
    }
}
