package com.draletro.beauty.uimodule.util;

import android.content.Context;

import com.lemon.faceu.common.bitmap.ScreenUtils;

/**
 * Insets that full-screen pages keep clear of.
 */
public class DisplayUtils {
    /**
     * Height of what covers the top of the screen: the status bar.
     */
    public static int getTopInset(Context context) {
        return ScreenUtils.getStatusBarHeight(context);
    }

    /**
     * One static value for the whole process. It stays as last set, for every page, until it is
     * set again.
     */
    private static boolean immersive = true;

    /** Whether pages draw under the status bar; a web page with its own title bar turns it off. */
    public static void setImmersive(boolean value) {
        immersive = value;
    }

    public static boolean isImmersive() {
        return immersive;
    }
}
