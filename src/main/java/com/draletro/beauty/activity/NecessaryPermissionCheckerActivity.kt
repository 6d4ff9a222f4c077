/*
 * Keeps the user on this screen until write-external-storage permission is granted. On each
 * onResume it finishes if the permission is already held, and otherwise asks through
 * PermissionRequester unless the settings dialog is up. A grant finishes the activity. After a
 * denial it either asks again or, when the system offers no rationale, shows a dialog that leads
 * to the app settings page. Two flags stop requests and dialogs from stacking, and each step
 * reports an event on the TOUTIAO channel.
 */
package com.draletro.beauty.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.view.KeyEvent
import android.widget.FrameLayout
import com.lemon.app.display.PermissionCallback
import com.lemon.app.display.PermissionRequester
import com.draletro.beauty.permission.PermissionUtils
import com.lemon.faceu.sdk.utils.Logger
import com.draletro.beauty.reporting.event.EventChannel
import com.draletro.beauty.stats.EventReporter
import com.draletro.beauty.uimodule.fragment.BaseActivity
import com.draletro.beauty.uimodule.widget.ConfirmDialog
import com.meiyanmeizhuangzipaixangji.com.R

class NecessaryPermissionCheckerActivity : BaseActivity() {
    private val TAG = NecessaryPermissionCheckerActivity::class.java.simpleName
    /**
     * Only results carrying this code are handled in onRequestResult; results with any other code
     * are just passed to super.
     */
    private val requestCode = 10001
    /**
     * True from the moment the settings dialog is shown until it is confirmed or a matching result
     * arrives; while true, onResume skips the request and showPermissionDialog does nothing.
     */
    private var permissionDialogShown = false
    /**
     * Set just before the system request and cleared in onPermissionResult, so repeated onResume
     * calls while the system prompt is up do not issue a second request.
     */
    private var storagePermissionRequested = false

    override fun getLayoutId(): Int {
        return R.layout.activity_permission_checker
    }

    override fun initView(rootView: FrameLayout?, savedInstanceState: Bundle?) {
    }


    /**
     * Reached only after a denial with no rationale to show, so the user is sent to the app
     * settings page instead of the system prompt.
     */
    private fun showPermissionDialog() {
        if (!permissionDialogShown) {
            permissionDialogShown = true
            val dialog = ConfirmDialog(this)
            // Confirming opens app settings and clears the flag, so the dialog can appear again if
            // the user comes back still without the permission.
            dialog.setOnConfirmClickListener(DialogInterface.OnClickListener { dialog, which ->
                PermissionUtils.openAppSettings(this)
                resetDialogFlag()
                dialog.dismiss()

            })
            // Touching outside the dialog does not close it.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setContentText(getString(R.string.str_open_sdcard_perm_request))
            dialog.setConfirmText(getString(R.string.str_open_mic_perm))
            dialog.show()
        }
    }

    private fun resetDialogFlag() {
        permissionDialogShown = false
    }

    /**
     * For a matching code the dialog flag is cleared whatever the result; only RESULT_OK opens the
     * app settings page and reports the allow event.
     */
    override fun onRequestResult(requestCode: Int, resultCode: Int, data: Bundle?, extras: Bundle?) {
        super.onRequestResult(requestCode, resultCode, data, extras)
        if (requestCode == this.requestCode) {
            resetDialogFlag()
            if (Activity.RESULT_OK == resultCode) {
                PermissionUtils.openAppSettings(this)
                HashMap<String, String>().apply {
                    put("permission", "storage")
                }.let { params ->
                    EventReporter.report("click_allow_own_popup", params, EventChannel.TOUTIAO)
                }
            }
        }
    }

    private fun requestStoragePermission() {
        // PermissionUtils returning 1 is treated as granted; any other value leads into the
        // request path.
        PermissionUtils.isPermissionGranted(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE).let { state ->
            if (state == 1) {
                Logger.i(TAG, "requestCameraPermission: already got storage permission")
            } else {
                // A system prompt is already pending; returning here keeps a second request from
                // being issued before the first reports back.
                if (storagePermissionRequested) {
                    return
                }
                val activity = this
                storagePermissionRequested = true
                val params = HashMap<String, String>().apply {
                    put("permission", "storage")
                }
                // onRetry passes this same callback again, so a retried request reports back
                // through this object.
                object : PermissionCallback {
                    override fun onRetry() {
                        PermissionRequester.request(activity, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), this)
                    }

                    override fun onPermissionResult(granted: Boolean) {
                        // Cleared before branching, because the denial path may call
                        // requestStoragePermission again, which would otherwise return early.
                        storagePermissionRequested = false
                        if (granted) {
                            // 申请成功
                            EventReporter.report("click_allow_sys_popup", params, EventChannel.TOUTIAO)
                            finish()
                        } else {
                            // 申请失败
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                showPermissionDialog()
                            } else {
                                requestStoragePermission()
                            }
                            EventReporter.report("click_reject_sys_popup", params, EventChannel.TOUTIAO)
                        }
                    }

                }.let { callback ->
                    PermissionRequester.request(
                        activity,
                        arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), callback
                    )
                    EventReporter.report("show_target_sys_popup", params, EventChannel.TOUTIAO)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        afterCreate()
    }

    override fun onResume() {
        super.onResume()
        // With the permission held there is nothing left to ask for, so the screen closes.
        if (PermissionUtils.isPermissionGranted(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == 1) {
            finish()
        }
        // Skips the request while the settings dialog is up, so the system prompt and the dialog
        // are not shown together.
        if (!permissionDialogShown) {
            requestStoragePermission()
        }
    }

    /**
     * Back moves the whole task to the background instead of finishing; within this class the
     * screen closes only through finish() after a grant.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?) = if (keyCode == KeyEvent.KEYCODE_BACK) {
        moveTaskToBack(true)
        true
    } else {
        super.onKeyDown(keyCode, event)
    }

    override fun needCheckPermission(): Boolean {
        return false
    }

}
