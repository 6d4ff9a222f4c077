/*
 * Hooks for reporting preview layout and setting toggles, and for querying soft-light and flash
 * support.
 */
package com.draletro.beauty.camera.controller.main.setting;

public interface SettingCallback {
    void onPreviewLayout(int previewWidth, int previewHeight);
    void onSettingToggled(boolean showSetting);
    boolean hasSoftLight();
    boolean hasFlash();
}
