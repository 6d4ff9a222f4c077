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
 * Uploads the app's log for a feedback page: the stored task (a {@link FeedbackRequest} in the
 * account's failed-scene storage) names the file key and upload token the page got from the
 * server; the log files are zipped and posted under that key, and the task deleted. A task that
 * fails stays stored with status 1.
 */
public class FeedbackLogUploader {
    private static final String TAG = "FeedbackLogUploader";

    @Message
    public static class FeedbackRequest {
        public long time;
        public String logFileKey;
        public String token;
        public String network;
        public String day;
        public String logType;
    }

    public void upload(final long taskId) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FailedSceneStorage storage = AppContext.getInstance().getAccount().getFailedSceneStorage();
                if (send(storage.getFailedSceneById(taskId))) {
                    storage.deleteFailedScene(taskId);
                } else {
                    storage.updateStatusById(taskId, 1);
                }
            }
        }, "feedback_log_upload");
    }

    boolean send(FailedSceneInfo task) {
        if (task == null) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            FeedbackRequest request = new MessagePack().read(task.getData(), FeedbackRequest.class);
            File zip = compressLogs(request);
            if (zip == null) {
                return false;
            }
            String url = UrlConfig.getBaseUrl() + "upload/feedback/" + URLEncoder.encode(request.logFileKey, "UTF-8")
                    + "?token=" + URLEncoder.encode(request.token, "UTF-8")
                    + "&day=" + URLEncoder.encode(request.day, "UTF-8")
                    + "&type=" + URLEncoder.encode(request.logType, "UTF-8")
                    + "&network=" + URLEncoder.encode(request.network, "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/zip");
            try (InputStream in = new FileInputStream(zip); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            int code = connection.getResponseCode();
            Logger.i(TAG, "upload %s: %d", request.logFileKey, code);
            zip.delete();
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
    private File compressLogs(FeedbackRequest request) {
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
        File zip = new File(AppConfig.cacheDir, "feedback_" + request.day + "_" + request.time + ".zip");
        return IOUtil.zipFiles(paths.toArray(new String[0]), zip.getAbsolutePath()) ? zip : null;
    }
}
