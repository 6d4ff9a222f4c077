/*
 * launch() builds an ACTION_SEND intent with the Uri as EXTRA_STREAM and a MIME type from
 * mimeOf(). It wraps the intent in a chooser, starts it and reports whether an activity was
 * started. The Uri is fixed at construction, so one launcher always shares the same file.
 */
package com.draletro.beauty.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.lemon.faceu.sdk.utils.Logger;

/**
 * Shares one file Uri through the system share sheet (ACTION_SEND in a chooser), granting the
 * receiver read access to a content:// Uri.
 */
public class UriShareLauncher {
    private final Uri uri;

    public UriShareLauncher(Uri uri) {
        this.uri = uri;
    }

    public boolean launch(Activity activity) {
        // A null activity or Uri returns false without starting anything.
        if (activity == null || uri == null) {
            return false;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(mimeOf(activity, uri));
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant is set on the send intent and again on the chooser, so the permission
        // passes through the chooser to the app the user picks.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, null);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.w("UriShareLauncher", "no app can share %s", uri);
            return false;
        }
    }

    static String mimeOf(Activity activity, Uri uri) {
        String type = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                ? activity.getContentResolver().getType(uri) : null;
        if (type != null) {
            return type;
        }
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        if (path.endsWith(".mp4") || path.endsWith(".3gp") || path.endsWith(".mov")) {
            return "video/*";
        }
        if (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".png") || path.endsWith(".gif")
                || path.endsWith(".webp")) {
            return "image/*";
        }
        // Any other extension, or none at all, is sent as the wildcard type.
        return "*/*";
    }
}
