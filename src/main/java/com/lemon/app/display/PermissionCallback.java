package com.lemon.app.display;

/**
 * The answer to a runtime permission request.
 */
public interface PermissionCallback {
    /**
     * granted is true only when every requested permission was granted.
     */
    void onPermissionResult(boolean granted);

    void onRetry();
}
