/*
 * Asks for microphone permission on demand. When the system reports it permanently denied, it
 * offers its own dialog that leads to the app settings. Each prompt and answer is reported through
 * EventReporter with the pair permission=mic. The public dialogShowing flag keeps a second dialog
 * from opening, and every way the dialog closes resets it.
 */
package com.draletro.beauty.camera.controller.main.permission;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import com.lemon.app.display.PermissionCallback;
import com.lemon.app.display.PermissionRequester;
import com.lemon.faceu.common.core.AppContext;
import com.draletro.beauty.permission.PermissionUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.reporting.event.EventChannel;
import com.draletro.beauty.stats.EventReporter;
import com.draletro.beauty.uimodule.widget.ConfirmDialog;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.HashMap;
import java.util.Map;

public class PermissionController {

    /**
     * True from just before a dialog is shown until one of its click, dismiss or cancel handlers
     * runs.
     */
    public boolean dialogShowing = false;

    public void checkAudioPermission(final Activity activity) {
        // Checks against the application context, so a null activity only matters once a request
        // is needed.
        if (PermissionRequester.hasPermissions(AppContext.getInstance().getContext(),
                new String[]{Manifest.permission.RECORD_AUDIO})) {
            Logger.i("PermissionController", "checkShowAudioPermission: already got audio permission");
            return;
        }
        // With a null activity neither the system request nor the settings dialog can be shown.
        if (activity == null) {
            Logger.e("PermissionController", "checkShowAudioPermission: no activity");
            return;
        }

        // One map, shared by the show, allow and reject events, because the callback captures it.
        final Map<String, String> params = new HashMap<>();
        params.put("permission", "mic");
        PermissionRequester.request(activity,
                new String[]{Manifest.permission.RECORD_AUDIO}, new PermissionCallback() {
                    @Override
                    public void onPermissionResult(boolean result) {
                        if (!result) {
                            // A denial opens the own dialog only when isPermanentlyDenied returns
                            // true; either way the rejection is reported.
                            boolean needDialog = PermissionRequester
                                    .isPermanentlyDenied(activity, Manifest.permission.RECORD_AUDIO);
                            if (needDialog) {
                                showPermissionDialog(activity);
                            }
                            EventReporter.report("click_reject_sys_popup", params,
                                    new EventChannel[]{EventChannel.TOUTIAO});
                        } else {
                            EventReporter.report("click_allow_sys_popup", params,
                                    new EventChannel[]{EventChannel.TOUTIAO});
                        }
                    }

                    @Override
                    public void onRetry() {
                        // Re-requests with this same callback, so a retry's result is handled and
                        // reported like the first request's.
                        PermissionRequester.request(activity,
                                new String[]{Manifest.permission.RECORD_AUDIO}, this);
                    }
                });

        // Reported right after the request is issued, before any result arrives through the
        // callback.
        EventReporter.report("show_target_sys_popup", params, new EventChannel[]{EventChannel.TOUTIAO});

    }

    protected void showPermissionDialog(final Activity activity) {
        // Stops a second dialog while one is open.
        if (dialogShowing) {
            return;
        }
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setOnConfirmClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Settings open before the flag is cleared and the dialog dismissed; the dismiss
                // listener then clears the flag again.
                PermissionUtils.openAppSettings(activity);
                dialogShowing = false;
                dialog.dismiss();
            }
        });
        dialog.setOnCancelClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogShowing = false;
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        // Covers cancelling too, so the flag resets however the dialog goes away.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        String message = activity.getString(R.string.str_mic_permission_closed);
        dialog.setTitleText(message);
        dialog.setContentText(activity.getString(R.string.str_open_mic_perm_request));
        dialog.setCancelText(activity.getString(R.string.str_cancel));
        dialog.setConfirmText(activity.getString(R.string.str_open_mic_perm));
        // Set before show(), so a dismiss fired during show() cannot leave the flag stuck at true.
        dialogShowing = true;
        dialog.show();
        final Map<String, String> params = new HashMap<>();
        params.put("permission", "mic");
        // Reported after show(), marking that the own dialog, not the system one, was displayed.
        EventReporter.report("show_target_own_popup", params, new EventChannel[]{EventChannel.TOUTIAO});
    }

}
