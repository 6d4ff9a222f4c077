/*
 * Bundles one account's uid and token with the stores built over that account's own database. The
 * constructor opens a Recycler helper named after the uid and hands that one helper to the
 * settings, failed-scene, image-message and story stores, so all of them share a database. close
 * shuts the settings, failed-scene and image stores and then the helper.
 */
package com.lemon.faceu.common.session;

import android.content.Context;

import com.lemon.faceu.common.storage2.FailedSceneStorage;
import com.lemon.faceu.common.storage2.ImgInfoStorage;
import com.lemon.faceu.common.storage2.Recycler;
import com.lemon.faceu.common.storage2.StoryStorage;
import com.lemon.faceu.common.storage2.UserKvConfigStorage;

/**
 * The signed-in account (a guest account until a login): its uid and token, and the stores kept in
 * its own database.
 */
public class UserSession {
    private final String uid;
    private final String token;
    private final Recycler dbHelper;
    private final UserKvConfigStorage settings;
    private final FailedSceneStorage failedSceneStorage;
    private final ImgInfoStorage imageMsgStorage;
    private final StoryStorage storyStorage;

    public UserSession(Context context, String uid, String token) {
        this.uid = uid;
        this.token = token;
        // One database file per uid: uid "42" opens user_42.db, so switching accounts switches
        // databases.
        dbHelper = new Recycler(context, uid);
        settings = new UserKvConfigStorage(dbHelper);
        failedSceneStorage = new FailedSceneStorage(dbHelper);
        imageMsgStorage = new ImgInfoStorage(dbHelper);
        storyStorage = new StoryStorage(dbHelper);
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public UserKvConfigStorage getSettings() {
        return settings;
    }

    public FailedSceneStorage getFailedSceneStorage() {
        return failedSceneStorage;
    }

    public ImgInfoStorage getImageMsgStorage() {
        return imageMsgStorage;
    }

    public StoryStorage getStoryStorage() {
        return storyStorage;
    }

    public void close() {
        settings.close();
        failedSceneStorage.close();
        imageMsgStorage.close();
        // The helper is closed last, after the stores that were built on it.
        dbHelper.close();
    }
}
