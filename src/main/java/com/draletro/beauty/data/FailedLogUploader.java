/*
 * Retries uploads of logs recorded as failed whenever a network state change event reports a
 * nonzero state. The event handler posts the retry onto the shared work-thread looper. The retry
 * reads the failed ids from account storage once, then uploads them one at a time. Each next step
 * is posted back to the work thread one second after the previous upload's callback. The uploading
 * flag spans the whole chain, so an event arriving mid-chain only logs and lets the current list
 * finish.
 */
package com.draletro.beauty.data;

import android.os.Handler;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.basisplatform.log.LogUploader;

import java.util.List;

public class FailedLogUploader extends EventListener {
    List<Long> pendingLogIds;
    boolean uploading = false;

    @Override
    public boolean onEvent(Event event) {
        NetworkStateChangeEvent networkstateEvent = (NetworkStateChangeEvent) event;
        // The receiver that posts these events uses 0 for no connection, so any other value starts
        // a retry.
        if (networkstateEvent.networkState != 0) {
            //  发送重新上传报错日志消息
            Handler workingHandler = new Handler(AppContext.getInstance().getWorkThread().getLooper());
            workingHandler.post(new Runnable() {
                @Override
                public void run() {
                    uploadFailedLogs();
                }
            });
        }
        return false;
    }

    void uploadFailedLogs() {
        if (uploading) {
            Logger.i("NetChangeLsnForLog", "uploading log");
        } else {
            uploading = true;
            Logger.i("NetChangeLsnForLog", "retry failed log upload");
            pendingLogIds = AppContext.getInstance().getAccount().getFailedSceneStorage().getFailedIdsByType(1);
            uploadNextLog();
        }
    }

    void uploadNextLog() {
        if (pendingLogIds == null || pendingLogIds.isEmpty()) {
            Logger.i("NetChangeLsnForLog", "no more failed upload need to be done");
            uploading = false;
            return;
        }

        // For ids [5, 7], 5 is taken and uploaded, and its callback schedules 7 a second later.
        // The call after that finds the list empty and clears uploading.
        long logId = pendingLogIds.get(0);
        pendingLogIds.remove(0);
        // An id with no stored scene is deleted from storage and skipped without an upload, but
        // the next step still waits the same one-second delay.
        if (AppContext.getInstance().getAccount().getFailedSceneStorage().getFailedSceneById(logId) == null) {
            AppContext.getInstance().getAccount().getFailedSceneStorage().deleteFailedScene(logId);
            scheduleNextUpload();
        } else {
            Logger.i("NetChangeLsnForLog", "retry upload, id: " + logId);
            LogUploader uploader = new LogUploader();
            uploader.upload(logId, new LogUploader.Callback() {
                @Override
                public void onFinish() {
                    scheduleNextUpload();
                }
            });
        }
    }

    void scheduleNextUpload() {
        Handler workingHandler = new Handler(AppContext.getInstance().getWorkThread().getLooper());
        workingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                uploadNextLog();
            }
        }, 1000);
    }
}
