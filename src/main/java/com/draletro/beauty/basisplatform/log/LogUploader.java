package com.draletro.beauty.basisplatform.log;

import com.lemon.faceu.common.config.UrlConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.storage2.FailedSceneInfo;
import com.lemon.faceu.common.storage2.FailedSceneStorage;
import com.lemon.faceu.sdk.thread.TaskExecutor;
import com.lemon.faceu.sdk.utils.Logger;

import org.msgpack.MessagePack;
import org.msgpack.annotation.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads a stored log-upload task (an {@link UploadInfo} kept in the account's failed-scene
 * storage): the compressed log file is posted to the log server and the task deleted; a task that
 * fails stays stored for the next retry.
 */
public class LogUploader {
    private static final String TAG = "LogUploader";

    public interface Callback {
        void onFinish();
    }

    @Message
    public static class UploadInfo {
        public long createTime;
        public String file;
        public String compress;
        public String date;
        public String logType;
        public String network;
    }

    /**
     * A log the user sent from the feedback page: the archive is already stored under logFileKey,
     * so only the key and its token are posted. Stored like UploadInfo (the same field order:
     * time/createTime, logFileKey/file, token/compress, day/date, logType, network), so the
     * failed-log retry reads both alike.
     */
    @Message
    public static class FeedbackRequest {
        public long time;
        public String logFileKey;
        public String token;
        public String day;
        public String logType;
        public String network;
    }

    public void upload(long taskId) {
        upload(taskId, null);
    }

    public void upload(final long taskId, final Callback callback) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FailedSceneStorage storage = AppContext.getInstance().getAccount().getFailedSceneStorage();
                if (send(storage.getFailedSceneById(taskId))) {
                    storage.deleteFailedScene(taskId);
                } else {
                    storage.updateStatusById(taskId, 1);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }, "log_upload");
    }

    boolean send(FailedSceneInfo task) {
        if (task == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            UploadInfo info = new MessagePack().read(task.getData(), UploadInfo.class);
            // ---- dbg: a feedback request (no local archive) is posted as a notice ----
            boolean notice = info.file == null || !new File(info.file).isAbsolute();
            File file = new File(notice ? "feedback" : info.compress);
            if (!notice && !file.isFile()) {
                Logger.e(TAG, "archive %s is gone, task dropped", info.compress);
                return true;
            }
            String url = UrlConfig.logUploadUrl + "?type=" + URLEncoder.encode(String.valueOf(info.logType), "UTF-8")
                    + "&date=" + URLEncoder.encode(String.valueOf(info.date), "UTF-8") + "&name=" + URLEncoder.encode(file.getName(), "UTF-8")
                    + "&network=" + URLEncoder.encode(String.valueOf(info.network), "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", notice ? "application/json" : "application/octet-stream");
            if (notice) {
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("time", info.createTime);
                body.put("logfile_key", info.file);
                body.put("token", info.compress);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
                int code = connection.getResponseCode();
                Logger.i(TAG, "feedback log notice %s: %d", info.file, code);
                return code == HttpURLConnection.HTTP_OK;
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            int code = connection.getResponseCode();
            Logger.i(TAG, "upload %s: %d", file.getName(), code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.e(TAG, "upload failed", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
