/*
 * Manages the camera settings drop-down. The settings button toggles its visibility, and that
 * visibility is the panel state the callback hears about through onSettingToggled. Opening first
 * closes the grid drop-down through the hideable, then refreshes the light choices from the
 * callback's soft-light and flash answers. Closing happens on a second tap, on pause, on panel
 * hide, or when settings are disabled. The grid drop-down is only read here, never opened.
 */
package com.draletro.beauty.camera.controller.main.setting;

import android.view.View;

import com.draletro.beauty.uimodule.view.EffectsButton;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * The camera settings drop-down (panel 2) in rl_camera_setting_content, opened and closed by
 * btn_camera_setting; it holds the light switch. Panel 4 is the grid drop-down
 * (rl_multi_grid_content), which MultiGridPanel opens; here it is only queried.
 */
public class SettingContentHelper {

    public static final int PANEL_SETTING = 2;
    public static final int PANEL_GRID = 4;

    private final View contentView;
    private final View gridContentView;
    private final EffectsButton settingButton;
    private final SwitchLightLayout lightLayout;
    private final SettingCallback callback;
    private final SettingHideable hideable;
    private boolean settingEnabled = true;

    public SettingContentHelper(View contentView, SettingCallback callback, SettingHideable hideable) {
        this.contentView = contentView;
        this.callback = callback;
        this.hideable = hideable;
        // The button and grid content are looked up in the whole window's view tree, the light
        // switch only inside this panel. Any of them may be missing, hence the null checks.
        View root = contentView.getRootView();
        gridContentView = root.findViewById(R.id.rl_multi_grid_content);
        settingButton = root.findViewById(R.id.btn_camera_setting);
        lightLayout = contentView.findViewById(R.id.switch_light_layout);
        if (settingButton != null) {
            settingButton.setOnClickEffectButtonListener(new EffectsButton.OnClickEffectButtonListener() {
                @Override
                public void onClickEffectButton() {
                    // Closing works even while settings are disabled; only opening needs
                    // settingEnabled.
                    if (isPanelShowing(PANEL_SETTING)) {
                        dismissPanel(true);
                    } else if (settingEnabled) {
                        showPanel();
                    }
                }
            });
        }
        onRefresh();
    }

    private void showPanel() {
        // The grid drop-down and this one never show together.
        if (isPanelShowing(PANEL_GRID)) {
            hideable.hideSettingIfShown();
        }
        // Refreshing before showing makes the light switch match the current camera.
        onRefresh();
        contentView.setVisibility(View.VISIBLE);
        if (settingButton != null) {
            settingButton.setSelected(true);
        }
        callback.onSettingToggled(true);
    }

    /** Closes the settings drop-down if open; animate is kept for callers, the close is immediate. */
    public void dismissPanel(boolean animate) {
        // Does nothing when already closed, so onSettingToggled(false) only follows a real close.
        if (contentView.getVisibility() == View.VISIBLE) {
            contentView.setVisibility(View.GONE);
            if (settingButton != null) {
                settingButton.setSelected(false);
            }
            callback.onSettingToggled(false);
        }
    }

    public boolean isPanelShowing(int panelId) {
        return getPanelState(panelId) == 1;
    }

    /** 1 while the panel shows, else 0. */
    public int getPanelState(int panelId) {
        // Unknown ids, or a grid view that was not found, read as 0.
        View panel = panelId == PANEL_SETTING ? contentView : panelId == PANEL_GRID ? gridContentView : null;
        return panel != null && panel.getVisibility() == View.VISIBLE ? 1 : 0;
    }

    public void onPanelHide() {
        dismissPanel(false);
    }

    public void onResume() {
        onRefresh();
    }

    public void onPause() {
        dismissPanel(false);
    }

    public void onOrientationChanged() {
    }

    /** Reloads the light choices for the current camera. */
    public void onRefresh() {
        if (lightLayout != null) {
            lightLayout.setLightAvailability(callback.hasSoftLight(), callback.hasFlash());
        }
    }

    public void onCameraSwitch() {
        if (lightLayout != null) {
            // The light is set back to off before the new camera's choices load.
            lightLayout.setStatusMode(SwitchLightLayout.LightMode.LIGHT_OFF);
        }
        onRefresh();
    }

    public void onZoomChanged(float zoom) {
    }

    public void setSettingEnabled(boolean enabled) {
        settingEnabled = enabled;
        if (settingButton != null) {
            settingButton.setAlpha(enabled ? 1f : 0.5f);
        }
        // Re-enabling only restores the button; it does not reopen the panel.
        if (!enabled) {
            dismissPanel(false);
        }
    }

    public void onPreviewSizeChanged(int previewWidth, int previewHeight) {
    }
}
