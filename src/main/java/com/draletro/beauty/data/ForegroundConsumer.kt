/*
 * Reacts to foreground-state emissions. When the app comes to the front and the tracked current
 * activity is not a BaseActivity, it opens NecessaryPermissionCheckerActivity unless the
 * external-storage write permission check returns 1. accept only forwards its value, so the object
 * works as an RxJava subscriber and can be called directly.
 */
package com.draletro.beauty.data

import android.Manifest
import android.app.Activity
import android.content.Intent
import io.reactivex.functions.Consumer
import com.lemon.app.display.AppLifecycleTracker
import com.draletro.beauty.permission.PermissionUtils
import com.draletro.beauty.activity.NecessaryPermissionCheckerActivity
import com.draletro.beauty.uimodule.fragment.BaseActivity

object ForegroundConsumer : Consumer<Boolean> {

    override fun accept(isForeground: Boolean) {
        onForegroundChanged(isForeground)
    }

    //应用从后台返回前台时，检测当前权限情况
    fun onForegroundChanged(isForeground: Boolean) {
        if (isForeground) {
            val currentActivity: Activity? = AppLifecycleTracker.currentActivity.get()
            //直接打开权限请求页面
            // A BaseActivity page checks on its own resume.
            if (currentActivity != null && currentActivity !is BaseActivity && PermissionUtils.isPermissionGranted(currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 1) {
                val intent = Intent(currentActivity,
                        NecessaryPermissionCheckerActivity::class.java)
                // CLEAR_TOP reuses a checker page already in the task and clears the pages above
                // it, instead of stacking copies.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                currentActivity.startActivity(intent)
            }
        }
    }
}
