/*
 * Builds an OkHttp request from a scene's url, headers and optional JSON body, and sends it
 * through a client whose dispatcher runs one request at a time. The outcome is posted to the
 * scene's callback on the main looper. enqueue builds and queues the call, and OkHttp's callback
 * parses the answer as a JSON object. It then passes a success flag to deliver, which switches to
 * the main thread. A scene succeeds only when the HTTP status is 2xx and the body parsed as a JSON
 * object; otherwise onSceneFailed gets the parsed JSON or null.
 */
package com.lemon.faceu.common.net;

import android.os.Handler;
import android.os.Looper;

import com.lemon.faceu.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends scenes to the server one by one over OkHttp and hands each answer to the scene's callback
 * on the main thread.
 */
public class SceneQueue {
    private static final String TAG = "SceneQueue";
    /**
     * Media type of every POST body; a scene without a body is sent with the builder's default
     * method, GET.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client;
    /**
     * Bound to the main looper so callbacks run on the UI thread, whichever OkHttp thread finished
     * the call.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SceneQueue() {
        // A connection gets 15 s to open and 30 s between reads before OkHttp fails the call into
        // onFailure.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // One request at a time, in the order they were queued.
        client.dispatcher().setMaxRequests(1);
    }

    public void enqueue(final HttpScene scene, final HttpScene.Callback callback) {
        Request.Builder builder = new Request.Builder().url(scene.getUrl());
        for (Map.Entry<String, String> header : scene.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // Only a non-null body turns the request into a POST.
        if (scene.getBody() != null) {
            builder.post(RequestBody.create(JSON, scene.getBody().toString()));
        }
        Logger.i(TAG, "send %s", scene.getUrl());
        client.newCall(builder.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(TAG, "scene failed: " + scene, e);
                deliver(scene, callback, false, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject json = null;
                try {
                    // A missing body is read as "", which the JSONObject constructor rejects, so
                    // json stays null and the scene fails.
                    String text = response.body() == null ? "" : response.body().string();
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    Logger.e(TAG, "answer of %s is no JSON object", scene);
                } finally {
                    // Closed in finally so the response is released even when the text is not
                    // JSON.
                    response.close();
                }
                // For example, a 500 with a JSON error body reaches onSceneFailed with that JSON,
                // while a 200 with non-JSON text reaches onSceneFailed with null.
                deliver(scene, callback, response.isSuccessful() && json != null, json);
            }
        });
    }

    private void deliver(final HttpScene scene, final HttpScene.Callback callback, final boolean success,
                         final JSONObject json) {
        // Without a callback the result is dropped; a failure has already been logged.
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    callback.onSceneSuccess(scene, json);
                } else {
                    callback.onSceneFailed(scene, json);
                }
            }
        });
    }
}
