/*
 * Implements the default ShareChannel by turning each share request into a chooser Intent from
 * ShareIntents and starting it from an Activity held by weak reference. An image share sends its
 * local file path as an image. A web page share sends its local thumbnail path through the video
 * helper. Problems are reported to ShareResultNotifier instead of being thrown.
 */
package com.draletro.beauty.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.draletro.beauty.gallery.video.ShareIntents;
import com.lemon.faceu.common.bitmap.PackageUtil;
import com.lemon.share.ShareChannel;
import com.lemon.share.ShareParams;
import com.lemon.share.ShareResultNotifier;
import com.lemon.share.ShareType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The system share sheet: the file goes out as ACTION_SEND with a content:// Uri.
 */
public class DefaultShareChannel extends ShareChannel {
    /**
     * Held weakly so a pending channel does not keep a closed page alive. start() reads it again
     * on every share.
     */
    private final WeakReference<Activity> activityRef;
    private final String chooserTitle;

    public DefaultShareChannel(ShareParams params, Activity activity, String chooserTitle) {
        super(params);
        this.activityRef = new WeakReference<>(activity);
        this.chooserTitle = chooserTitle;
    }

    @Override
    public ShareType getShareType() {
        return ShareType.SHARE_TYPE_DEFAULT;
    }

    @Override
    protected void shareImage(String imageLocalUrl, Bitmap fullImage, String title, String description) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(imageLocalUrl);
        start(ShareIntents.shareImagePaths(chooserTitle, paths));
    }

    @Override
    protected void shareWebPage(String thumbLocalUrl, String url, Bitmap thumbnail, String title, String description) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(thumbLocalUrl);
        start(ShareIntents.shareVideoPaths(chooserTitle, paths));
    }

    @Override
    public boolean isInstalled() {
        // The system share sheet needs no particular app, so this channel always counts as
        // available.
        return true;
    }

    private void start(Intent chooser) {
        Activity activity = activityRef.get();
        // The activity is checked before the chooser. When both are missing, error 1 is reported,
        // not 2.
        if (activity == null || activity.isFinishing()) {
            ShareResultNotifier.getInstance().onError(1, "activity has finish or recycler!");
            return;
        }
        // Covers the case where ShareIntents gave back no intent for the path. Nothing is started
        // and error 2 is sent.
        if (chooser == null) {
            ShareResultNotifier.getInstance().onError(2, "nothing to share");
            return;
        }
        activity.startActivity(chooser);
    }

    /** Whether an app of this package can take the share. */
    public static boolean canReceive(Activity activity, String packageName) {
        // Asks PackageUtil whether the package is installed; this helper does not use the
        // channel's own state.
        return PackageUtil.isPackageInstalled(activity, packageName);
    }
}
