package com.lemon.faceu.sdk.imageloader;

/**
 * Loads remote images.
 */
public interface ImageLoader {
    /**
     * onLoaded gets the url back, so one callback can serve several loads.
     */
    interface Callback {
        /** The image of url, or null when it could not be loaded. */
        void onLoaded(String url, android.graphics.Bitmap bitmap);
    }
}
