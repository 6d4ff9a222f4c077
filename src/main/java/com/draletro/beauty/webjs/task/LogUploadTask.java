/*
 * Uploads a log file once a page supplies its key and upload token. setParams reads both from a
 * JSON string. When both are non-empty, execute fills a feedback request, packs it with
 * MessagePack, and stores the bytes as a failed-scene record. It then starts LogUploader on that
 * record's id. The listener is not called.
 */
package com.draletro.beauty.webjs.task;

import android.app.Activity;
import android.text.TextUtils;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.basisplatform.log.LogUploader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;

public class LogUploadTask extends BaseTask {
    private String logFileKey;
    private String qiniuToken;

    public LogUploadTask(Activity activity, TaskListener listener) {
        super(activity, listener);
    }

    @Override
    public void execute() {
        // optString yields "" for absent keys, so a missing key makes execute do nothing.
        if(!TextUtils.isEmpty(logFileKey) && !TextUtils.isEmpty(qiniuToken)) {
            uploadLog(logFileKey, qiniuToken);
        }
    }

    private void uploadLog(String logFileKey, String qiniuToken) {
        LogUploader.FeedbackRequest feedBackRequest = new LogUploader.FeedbackRequest();
        feedBackRequest.time = System.currentTimeMillis();
        feedBackRequest.logFileKey = logFileKey;
        feedBackRequest.token = qiniuToken;
        feedBackRequest.network = "wifi";

        // The day is an eight-digit year-month-day string formatted with the China locale.
        final String date = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
        Logger.d("FeedBackUploadLog",
                "start day = %s", date);
        feedBackRequest.day = date;
        feedBackRequest.logType = "1";

        MessagePack packer = new MessagePack();
        byte[] reqBytes = null;

        int etype = 1;
        long taskID = 0;
        // The request is persisted before uploading, so LogUploader works from the stored id. A
        // packing failure or a null account ends in the catch, which logs and returns without
        // uploading.
        try {
            reqBytes = packer.write(feedBackRequest);
            taskID = AppContext.getInstance().getAccount().getFailedSceneStorage().insertFailedScene(etype, reqBytes, 0);
        } catch (Exception e) {
            Logger.e("FeedBackUploadLog","convert message to byte array failed, " + e.getMessage());
            return;
        }
        LogUploader handler = new LogUploader();
        handler.upload(taskID);

    }

    @Override
    public void setParams(String params) {
        try {
            // On malformed JSON both fields keep their earlier values, which are null on first
            // use.
            JSONObject paramsJson = new JSONObject(params);
            logFileKey = paramsJson.optString("logfile_key");
            qiniuToken = paramsJson.optString("qiniu_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isSameTask(BaseTask other) {
        return false;
    }
}
