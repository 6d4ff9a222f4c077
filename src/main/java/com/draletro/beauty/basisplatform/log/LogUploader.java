package com.draletro.beauty.basisplatform.log;

import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.config.AppConfig;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads a stored log-upload task (an {@link UploadInfo} or {@link FeedbackRequest} kept in the
 * account's failed-scene storage): the compressed log file (for a feedback request, the log folder
 * zipped now) is posted to the log server and the task deleted; a task that fails stays stored
 * for the next retry.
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
     * A log the user sends from the feedback page, posted under the file key and token the page
     * got from the server. Stored like UploadInfo (the same field order: time/createTime,
     * logFileKey/file, token/compress, day/date, logType, network), so the retry reads both alike.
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
                // Runs on the executor, not on the caller's thread. The callback also runs there,
                // after the task is deleted or marked.
                FailedSceneStorage storage = AppContext.getInstance().getAccount().getFailedSceneStorage();
                if (send(storage.getFailedSceneById(taskId))) {
                    storage.deleteFailedScene(taskId);
                } else {
                    // Status 1 keeps the task stored for a later retry.
                    storage.updateStatusById(taskId, 1);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }, "log_upload");
    }

    boolean send(FailedSceneInfo task) {
        // A missing task counts as a failure, so its id is marked rather than deleted.
        if (task == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            UploadInfo info = new MessagePack().read(task.getData(), UploadInfo.class);
            // A feedback request keeps the server's file key where an upload keeps its log folder.
            boolean feedback = info.file == null || !new File(info.file).isAbsolute();
            // A feedback zip is built now from the current log folder; an upload sends the archive
            // whose path is kept in compress.
            File file = feedback ? compressLogs(info) : new File(info.compress);
            // There are no logs or zipping failed: false keeps the task for a retry.
            if (file == null) {
                return false;
            }
            if (!file.isFile()) {
                Logger.e(TAG, "archive %s is gone, task dropped", info.compress);
                // An archive that is gone can never be sent, so true makes the caller delete the
                // task.
                return true;
            }
            // For feedback, compress holds the token. String.valueOf turns a null into the text
            // "null" instead of throwing.
            String url = feedback
                    ? UrlConfig.getBaseUrl() + "upload/feedback/" + URLEncoder.encode(info.file, "UTF-8")
                    + "?token=" + URLEncoder.encode(String.valueOf(info.compress), "UTF-8")
                    : UrlConfig.logUploadUrl + "?name=" + URLEncoder.encode(file.getName(), "UTF-8");
            // Both branches already start the query with "?", so these parameters are joined with
            // "&".
            url += "&type=" + URLEncoder.encode(String.valueOf(info.logType), "UTF-8")
                    + "&date=" + URLEncoder.encode(String.valueOf(info.date), "UTF-8")
                    + "&network=" + URLEncoder.encode(String.valueOf(info.network), "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // The code is read only after the whole body is written. Only 200 counts as success;
            // any other code leaves the task for retry.
            int code = connection.getResponseCode();
            Logger.i(TAG, "upload %s: %d", file.getName(), code);
            if (feedback) {
                // The temporary feedback zip is removed whatever the response code; the archive of
                // an upload is kept.
                file.delete();
            }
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

    /** Zips the files of the log folder; null when there is none or zipping fails. */
    private File compressLogs(UploadInfo request) {
        // Only plain files directly in the log folder are taken. listFiles gives null when the
        // folder is missing.
        File[] logs = new File(AppConfig.logDir).listFiles();
        List<String> paths = new ArrayList<>();
        if (logs != null) {
            for (File log : logs) {
                if (log.isFile()) {
                    paths.add(log.getAbsolutePath());
                }
            }
        }
        if (paths.isEmpty()) {
            Logger.w(TAG, "no log file in %s", AppConfig.logDir);
            return null;
        }
        new File(AppConfig.cacheDir).mkdirs();
        // The name is built from date and createTime; for a feedback request these fields hold day
        // and time.
        File zip = new File(AppConfig.cacheDir, "feedback_" + request.date + "_" + request.createTime + ".zip");
        return IOUtil.zipFiles(paths.toArray(new String[0]), zip.getAbsolutePath()) ? zip : null;
    }
}
