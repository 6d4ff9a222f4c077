package com.lemon.faceu.common.bitmap;

import android.content.Context;

import com.lemon.faceu.sdk.utils.StringUtils;

/**
 * Heights of the system bars at the top of the screen.
 */
public class ScreenUtils {
    public static int getStatusBarHeight(Context context) {
        return StringUtils.getStatusBarHeight(context);
    }

    /**
     * Height of the display cutout at the top of the screen, 0 when there is none (or before
     * Android P, which has no cutout API).
     */
    public static int getNotchHeight(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 28 || !(context instanceof android.app.Activity)) {
            return 0;
        }
        android.view.WindowInsets insets = ((android.app.Activity) context).getWindow().getDecorView()
                .getRootWindowInsets();
        if (insets == null || insets.getDisplayCutout() == null) {
            return 0;
        }
        return insets.getDisplayCutout().getSafeInsetTop();
    }
}
