package com.lemon.share;

import android.graphics.Bitmap;

import java.util.Locale;

/**
 * One share destination. {@link #share} sends an image file as an image share, anything else
 * (a video) as a page share whose first argument is the file and whose link is the params' url.
 */
public abstract class ShareChannel {
    protected final ShareParams params;

    public ShareChannel(ShareParams params) {
        this.params = params;
    }

    public abstract ShareType getShareType();

    protected abstract void shareImage(String imageLocalUrl, Bitmap fullImage, String title, String description);

    protected abstract void shareWebPage(String thumbLocalUrl, String url, Bitmap thumbnail, String title, String description);

    public abstract boolean isInstalled();

    public void share(String path, String coverPath, Bitmap thumb, String title, String description) {
        if (isImage(path)) {
            // The thumb is passed as the full image; no link goes with it.
            shareImage(path, thumb, title, description);
        } else {
            // The file path goes in as thumbLocalUrl; the link is null when there are no params.
            shareWebPage(path, params == null ? null : params.getTargetUrl(), thumb, title, description);
        }
    }

    static boolean isImage(String path) {
        if (path == null) {
            return false;
        }
        String p = path.toLowerCase(Locale.US);
        // Decided by extension only, ignoring case: "A.JPG" counts, and a file without an
        // extension goes as a page.
        return p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png") || p.endsWith(".webp") || p.endsWith(".gif");
    }
}
