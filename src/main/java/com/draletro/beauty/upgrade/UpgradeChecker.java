package com.draletro.beauty.upgrade;

import org.json.JSONObject;

/**
 * The answer of an upgrade check (a global config request for the upgrade part).
 */
public final class UpgradeChecker {

    /**
     * This class is never instantiated; it only holds Callback.
     */
    private UpgradeChecker() {
    }

    public interface Callback {
        /**
         * ret is true with the upgrade data ("version", "content", ...) the server sent; false with
         * null data when the request or the answer failed.
         */
        void onResult(boolean ret, JSONObject data);
    }
}
