package com.lemon.faceu.common.network;

import java.util.HashMap;
import java.util.Map;

/**
 * One call to the app's server: the url, the parameters posted as a JSON object and a tag the
 * caller may hand along. NetworkManager sends it and answers through ResponseCallback.
 */
public class NetworkRequest {

    /**
     * onSuccess gets the server's answer when its "ret" is 0; onError gets any other answer, or null
     * when no answer could be read.
     */
    public interface ResponseCallback {
        void onSuccess(NetworkRequest request, org.json.JSONObject response);

        void onError(NetworkRequest request, org.json.JSONObject response);
    }

    private final String url;
    private final Map<String, Object> params;
    private final Object tag;

    /**
     * The tag is only carried to the callbacks; it is not part of the posted body.
     */
    public NetworkRequest(String url, Map<String, Object> params, Object tag) {
        this.url = url;
        // A null map becomes empty, so the body is "{}". A given map is kept, not copied, so later
        // changes to it reach the body.
        this.params = params == null ? new HashMap<String, Object>() : params;
        this.tag = tag;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getTag() {
        return tag;
    }
}
