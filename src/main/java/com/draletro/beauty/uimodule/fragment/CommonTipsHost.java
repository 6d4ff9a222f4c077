/*
 * Receiver for a tip message with its text, background colour, display time and icon.
 */
package com.draletro.beauty.uimodule.fragment;

public interface CommonTipsHost {
    void showTips(String info, int bgColor, int showTime, int icon);
}
