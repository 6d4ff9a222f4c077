/*
 * Single hook through which a panel can ask its owner to hide open settings.
 */
package com.draletro.beauty.camera.controller.main.setting;

/**
 * 可以隐藏的设置项目
 */

public interface SettingHideable {
    void hideSettingIfShown();
}
