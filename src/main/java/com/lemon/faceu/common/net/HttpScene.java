package com.lemon.faceu.common.net;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

/**
 * One request to the app's server: a url, a JSON body (posted; a null body makes it a GET) and
 * extra headers. The scene queue sends it and reports the JSON answer to its callback on the main
 * thread.
 */
public class HttpScene {

    public interface Callback {
        /** The server answered 2xx with a JSON object. */
        void onSceneSuccess(HttpScene scene, JSONObject response);

        /** No answer, a non-2xx answer or no JSON object; response is what could be read, or null. */
        void onSceneFailed(HttpScene scene, JSONObject response);
    }

    private final String url;
    private final JSONObject body;
    private final Map<String, String> headers;

    public HttpScene(String url, JSONObject body, Map<String, String> headers) {
        this.url = url;
        this.body = body;
        this.headers = headers == null ? Collections.<String, String>emptyMap() : headers;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return "HttpScene{" + url + "}";
    }
}
