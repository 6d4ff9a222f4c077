/*
 * Runs each NetworkRequest on a pool of two daemon worker threads. send queues a task that calls
 * post, which turns the request's params into a JSON object and POSTs it with HttpURLConnection.
 * post then reads the answer, taking the error stream for status 400 and above, into a JSONObject.
 * The task picks the callback by the answer's "ret" field and calls it on the worker thread:
 * onSuccess only when ret is 0. Any IOException or JSONException is logged and becomes a null
 * answer for onError. getInstance lazily makes one shared instance.
 */
package com.lemon.faceu.common.network;

import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends NetworkRequests to the app's server: each is POSTed as a JSON body on a worker thread and
 * the JSON answer goes to the callback on that thread.
 */
public class NetworkManager {
    private static final String TAG = "NetworkManager";
    private static final int TIMEOUT_MS = 15000;

    private static NetworkManager instance;

    /**
     * At most two requests are in flight; later ones wait in the executor's queue. The threads are
     * daemons, so they do not keep the process alive.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        // Guarded by the synchronized newThread, so threads are named network-1, network-2 and so
        // on without repeats.
        private int count;

        @Override
        public synchronized Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "network-" + (++count));
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Synchronized so that two threads making the first call cannot create two managers.
     */
    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public void send(final NetworkRequest request, final NetworkRequest.ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response = null;
                try {
                    response = post(request);
                } catch (IOException | JSONException e) {
                    Logger.e(TAG, "request " + request.getUrl() + " failed", e);
                }
                if (callback == null) {
                    return;
                }
                // optInt falls back to -1, so an answer without a numeric ret counts as an error:
                // {"ret":0} goes to onSuccess, {"ret":3} goes to onError with that answer.
                if (response != null && response.optInt("ret", -1) == 0) {
                    callback.onSuccess(request, response);
                } else {
                    callback.onError(request, response);
                }
            }
        });
    }

    /**
     * Posts the parameters and returns the answer's JSON; an answer that is not JSON throws.
     */
    JSONObject post(NetworkRequest request) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        for (Map.Entry<String, Object> entry : request.getParams().entrySet()) {
            body.put(entry.getKey(), entry.getValue());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body is fully written and the stream closed before the response code is asked
            // for.
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on 4xx/5xx, so the error stream carries
            // those answers. It may be null when the server sent no body.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("http " + code + " without body");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            // The whole body is decoded as UTF-8; text that is not a JSON object throws
            // JSONException, which send logs.
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            // Disconnects in finally, so the connection is released on success and on every
            // exception.
            connection.disconnect();
        }
    }
}
