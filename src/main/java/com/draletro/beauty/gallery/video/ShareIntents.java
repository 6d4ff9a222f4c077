/*
 * Builds system chooser intents that share one or more media items, either from content Uris or
 * from file paths turned into Uris. The three Uri builders differ only in MIME type. One item uses
 * ACTION_SEND with a single EXTRA_STREAM, several use ACTION_SEND_MULTIPLE with the whole list,
 * and each adds read permission for the receiving app. The path variants convert through toUriList
 * and pass its result on, so an empty path list yields a null intent.
 */
package com.draletro.beauty.gallery.video;

import android.content.Intent;
import android.net.Uri;

import com.lemon.faceu.common.bitmap.FileUriUtil;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;

public class ShareIntents {
    public static Intent shareImages(String title, ArrayList<Uri> uris) {
        // Returns null instead of an intent when StringUtils.isCollectionEmpty reports no Uris;
        // this is also what happens to the null that toUriList returns.
        if (StringUtils.isCollectionEmpty(uris)) {
            return null;
        }

        Intent shrIntent = new Intent();
        if (uris.size() > 1) {
            shrIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shrIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            shrIntent.setAction(Intent.ACTION_SEND);
            shrIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        shrIntent.setType("image/jpg");
        // Lets the receiving app read the shared content Uris.
        shrIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent finalIntent = Intent.createChooser(shrIntent, title);
        return finalIntent;
    }

    public static Intent shareVideos(String title, ArrayList<Uri> uris) {
        if (StringUtils.isCollectionEmpty(uris)) {
            return null;
        }

        Intent shrIntent = new Intent();
        if (uris.size() > 1) {
            shrIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shrIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            shrIntent.setAction(Intent.ACTION_SEND);
            shrIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        shrIntent.setType("video/*");
        shrIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent finalIntent = Intent.createChooser(shrIntent, title);
        return finalIntent;
    }

    public static Intent shareVideosAndImages(String title, ArrayList<Uri> uris) {
        if (StringUtils.isCollectionEmpty(uris)) {
            return null;
        }

        Intent shrIntent = new Intent();
        if (uris.size() > 1) {
            shrIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shrIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            shrIntent.setAction(Intent.ACTION_SEND);
            shrIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        // Mixed content gets the wildcard type, which covers both video and image.
        shrIntent.setType("*/*");
        shrIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent finalIntent = Intent.createChooser(shrIntent, title);
        return finalIntent;
    }

    public static Intent shareImagePaths(String title, ArrayList<String> paths) {
        return shareImages(title, toUriList(paths));
    }

    public static Intent shareVideoPaths(String title, ArrayList<String> paths) {
        return shareVideos(title, toUriList(paths));
    }

    public static Intent shareMediaPaths(String title, ArrayList<String> paths) {
        return shareVideosAndImages(title, toUriList(paths));
    }

    /**
     * Maps each path to a Uri through FileUriUtil, in list order; an empty or null list gives null
     * rather than an empty list.
     */
    private static ArrayList<Uri> toUriList(ArrayList<String> paths) {
        if (StringUtils.isCollectionEmpty(paths)) {
            return null;
        }

        ArrayList<Uri> uris = new ArrayList<>(paths.size());
        for (String p : paths) {
            uris.add(FileUriUtil.getUriForFile(new File(p)));
        }
        return uris;
    }
}
