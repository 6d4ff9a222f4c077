/*
 * Provides cached screen metrics and status bar helpers for activities. Most values are lazy
 * companion properties computed once from the application held by AppHolder, so the first read
 * must come after that application is available. setLightStatusBar tries the MIUI hook, then the
 * Flyme hook, then the Android M flag. The reflection helpers return false on any failure so the
 * next route is tried.
 */
package com.lemon.app.display

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.lemon.app.AppHolder
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * 高效获取屏宽高和状态栏高度的方法
 */
class ScreenHelper {
    companion object {
        val isFullscreenSupported by lazy { isAndroidLOrAbove }
        val statusBarHeight by lazy {
            try {
                // The first route reads the internal dimen id by reflection; any failure falls to
                // the public lookup by name, and when that finds no id (0), to a fixed dp value.
                val clazz = Class.forName("com.android.internal.R\$dimen")
                val obj = clazz.newInstance()
                val id = clazz.getField("status_bar_height").get(obj).toString().toInt()
                return@lazy AppHolder.application.resources.getDimensionPixelSize(id)
            } catch (e: Exception) {
                val resourceId = AppHolder.application.resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resourceId > 0) {
                    return@lazy AppHolder.application.resources.getDimensionPixelSize(resourceId)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // With density 2.0 this gives 24 * 2.0 + 0.5 = 48.5, truncated to 48 px.
                    return@lazy dpToPx(24)
                } else {
                    return@lazy dpToPx(25)
                }
            }
        }
        val density by lazy {
            AppHolder.application.resources.displayMetrics.density
        }

        /**
         * Computed once on first use and not refreshed afterwards; the value is 0 when no default
         * display is returned.
         */
        private val screenWidth by lazy {
            val m = AppHolder.application.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            return@lazy m.defaultDisplay?.width ?: 0
        }

        private val screenHeight by lazy {
            val m = AppHolder.application.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            return@lazy m.defaultDisplay?.height ?: 0
        }

        /**
         * 判断是否为flyme 4.0以上
         */
        private val isFlymeV4OrAbove by lazy {
            val mflymeDistory = "Flyme"

            var flyme = false
            val displayId = Build.DISPLAY
            if (!TextUtils.isEmpty(displayId)) {
                // Only when Build.DISPLAY contains the word are its space-separated tokens
                // checked; 4.5.1 matches the pattern, while 5.1 fails because at least one more
                // dotted part is required and 3.7.3 fails because the first digit must be 4 to 9.
                if (displayId.contains(mflymeDistory)) {
                    val displayIdArray = displayId.split(" ")
                    for (temp in displayIdArray) {
                        if (Regex("^[4-9]\\.(\\d+\\.)+\\S*").containsMatchIn(temp)) {
                            flyme = true
                            break
                        }
                    }
                }
            }
            flyme
        }

        /**
         * 判定是否为MIUI6或以上
         */
        private val isMIUIV6OrAbove by lazy {
            val miuiVersion = getSystemProperty("ro.miui.ui.version.code")
            //check by miui version code, miui 6 is started by 4
            if (!TextUtils.isEmpty(miuiVersion)) {
                // A missing or non-numeric property counts as 0, so the result is false.
                if ((miuiVersion?.toIntOrNull() ?: 0) >= 4) {
                    return@lazy true
                }
            }
            return@lazy false
        }

        private val isAndroidMOrAbove by lazy {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        }
        private val isAndroidLOrAbove by lazy {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
        }

        /**
         * Reports whether any of the three routes used by setLightStatusBar applies; it does not
         * check that the vendor reflection will actually succeed.
         */
        val isDarkStatusBarSupported
            get() = isMIUIV6OrAbove || isFlymeV4OrAbove || isAndroidMOrAbove

        /**
         * 设置手机无状态栏模式
         *
         * @param activity 需要设置的activity
         */
        fun setFullscreen(activity: Activity) {
            if (isFullscreenSupported) {
                activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                activity.window?.decorView?.let {
                    // Combines the current flags with the layout flags so existing bits are kept;
                    // the also block writes the result back, and nothing is written when the
                    // window or decor view is null.
                    it.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }?.also {
                    activity.window?.decorView?.systemUiVisibility = it
                }
            }
        }

        /**
         * 设置全透明的状态栏
         *
         * @param activity
         */
        fun setTranslucentStatusBar(activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    // From Lollipop the translucent flag is removed and a transparent color is set
                    // instead; on KitKat only the translucent flag is added; below KitKat nothing
                    // changes.
                    activity.window?.statusBarColor = 0 //设置状态栏完全透明
                } else {
                    activity.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                }
            }

        }

        /**
         * 格式转化
         */
        fun dpToPx(dp: Int): Int {
            // Adding 0.5 before truncation rounds to the nearest pixel for non-negative values,
            // e.g. 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
            return (dp * density + 0.5f).toInt()
        }

        /**
         * 设置status bar的文字颜色为暗色
         *
         * @param window
         * @param dark     是否为暗色
         */
        private fun setMeizuStatusBarDark(window: Window, dark: Boolean): Boolean {
            try {
                val lp = window.attributes
                val darkFlag = WindowManager.LayoutParams::class.java
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java
                        .getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                // The flag is static, so it is read with a null receiver; the instance field is
                // then updated with OR to set the bit or AND NOT to clear only that bit, and
                // reassigning window.attributes applies it.
                val bit = darkFlag.getInt(null)
                var value = meizuFlags.getInt(lp)
                if (dark) {
                    value = value or bit
                } else {
                    value = value and bit.inv()
                }
                meizuFlags.setInt(lp, value)
                window.attributes = lp
                return true
            } catch (e: Exception) {

                return false
            }

        }

        /**
         * 设置status bar的文字颜色为暗色
         *
         * @param window
         * @param dark     是否为暗色
         */
        private fun setMiuiStatusBarDark(window: Window, dark: Boolean): Boolean {
            try {
                val clazz = window.javaClass
                val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams)
                // setExtraFlags takes a value and a mask: dark passes the flag as both to set it,
                // and light passes 0 with the flag as mask to clear only that bit.
                val extraFlagField = clazz.getMethod("setExtraFlags", Int::class.java, Int::class.java)

                if (dark) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag)
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag)
                }
                return true
            } catch (e: Exception) {

                return false
            }

        }

        /**
         * 读取系统属性
         *
         * @param propName
         */
        private fun getSystemProperty(propName: String): String? {
            val line: String?
            var input: BufferedReader? = null
            try {
                // Runs the getprop command and keeps only the first output line; readLine gives
                // null on empty output, and an IOException also yields null.
                val p = Runtime.getRuntime().exec("getprop $propName")
                input = BufferedReader(InputStreamReader(p.inputStream), 1024)
                line = input.readLine()
            } catch (ex: IOException) {

                return null
            } finally {
                if (input != null) {
                    try {
                        input.close()
                    } catch (e: IOException) {
                    }

                }
            }
            return line
        }

        fun setLightStatusBar(window: Window, dark: Boolean): Boolean {
            var result = false
            // Each route runs only if the previous one failed, so at most one succeeds, and the
            // result is false when none applies.
            if (isMIUIV6OrAbove) {
                result = setMiuiStatusBarDark(window, dark)
            }
            if (!result && isFlymeV4OrAbove) {
                result = setMeizuStatusBarDark(window, dark)
            }
            if (!result && isAndroidMOrAbove) {
                // When dark is true this sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which requests dark
                // icons; when false it clears just that bit and keeps the others.
                window.decorView.systemUiVisibility = if (dark) {
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
                result = true
            }
            return result
        }
    }
}
