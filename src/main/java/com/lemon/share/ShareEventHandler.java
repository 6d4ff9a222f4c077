/*
 * A single instance, made by register, subscribes four listeners to the process-wide EventBus.
 * Each listener casts the event to its type, returns false when the event has no activity, and
 * otherwise starts the share from that activity. The QQ and picture-to-Weibo requests build a
 * ShareChannel with an app key from resources and a fresh ShareParams, then call share. The
 * link-to-Weibo and WeChat requests build ACTION_SEND Intents for handOn, which targets the app's
 * package or falls back to the chooser. unregister removes the same listener objects through that
 * instance.
 */
package com.lemon.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lemon.faceu.common.bitmap.FileUriUtil;
import com.lemon.faceu.common.bitmap.PackageUtil;
import com.lemon.faceu.common.events.ShareLinkToWeiboEvent;
import com.lemon.faceu.common.events.SharePicToQQEvent;
import com.lemon.faceu.common.events.SharePicToWeiboEvent;
import com.lemon.faceu.common.events.SharePicToWeixinEvent;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.share.qq.QQShareChannel;
import com.lemon.share.qq.QZoneShareChannel;
import com.lemon.share.sina.WeiboShareChannel;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.io.File;

/**
 * Carries out the share requests that pages post on the event bus (H5 pages): a picture to QQ
 * (type 0) or QZone (type 1), a picture or a link to Weibo through their channels, and a picture
 * to WeChat (no WeChat channel exists: handed to the WeChat app, or the share sheet, by Intent).
 */
public class ShareEventHandler {
    private static final String TAG = "ShareEventHandler";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static ShareEventHandler instance;

    /**
     * The application context, so this long-lived handler keeps no activity alive; it is used only
     * to read resource strings.
     */
    private final Context appContext;

    private final EventListener qqListener = new EventListener() {
        @Override
        public boolean onEvent(Event event) {
            SharePicToQQEvent e = (SharePicToQQEvent) event;
            if (e.activity == null) {
                return false;
            }
            // Type 1 picks QZone; 0 and any other value pick QQ.
            ShareChannel channel = e.type == 1
                    ? new QZoneShareChannel(params(), string(R.string.share_qq_app_id), e.activity)
                    : new QQShareChannel(params(), string(R.string.share_qq_app_id), e.activity);
            // share sends picPath as an image share when it ends in an image extension, and
            // otherwise as a page share linking to the share_target_url string.
            channel.share(e.picPath, null, null, e.title, "");
            return true;
        }
    };

    private final EventListener weiboPicListener = new EventListener() {
        @Override
        public boolean onEvent(Event event) {
            SharePicToWeiboEvent e = (SharePicToWeiboEvent) event;
            if (e.activity == null) {
                return false;
            }
            new WeiboShareChannel(params(), string(R.string.share_weibo_app_key), e.activity)
                    .share(e.picPath, null, null, "", "");
            return true;
        }
    };

    private final EventListener weiboLinkListener = new EventListener() {
        @Override
        public boolean onEvent(Event event) {
            ShareLinkToWeiboEvent e = (ShareLinkToWeiboEvent) event;
            if (e.activity == null) {
                return false;
            }
            // The link goes out as text through an Intent, not through a ShareChannel.
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, e.link);
            return handOn(e.activity, send, WEIBO_PACKAGE);
        }
    };

    private final EventListener weixinListener = new EventListener() {
        @Override
        public boolean onEvent(Event event) {
            SharePicToWeixinEvent e = (SharePicToWeixinEvent) event;
            // picPath is also required here, since it becomes the stream Uri.
            if (e.activity == null || e.picPath == null) {
                return false;
            }
            Uri uri = FileUriUtil.getUriForFile(new File(e.picPath));
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the file behind the Uri.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return handOn(e.activity, send, WECHAT_PACKAGE);
        }
    };

    private ShareEventHandler(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Starts listening for the share events; once per process. */
    public static synchronized void register(Context context) {
        // A second call is ignored, so the listeners are registered once and the first context
        // stays in use.
        if (instance != null) {
            return;
        }
        instance = new ShareEventHandler(context);
        EventBus bus = EventBus.getInstance();
        bus.register("SharePicToQQEvent", instance.qqListener);
        bus.register("SharePicToWeiboEvent", instance.weiboPicListener);
        bus.register("ShareLinkToWeiboEvent", instance.weiboLinkListener);
        bus.register("SharePicToWeixinEvent", instance.weixinListener);
    }

    public static synchronized void unregister() {
        if (instance == null) {
            return;
        }
        EventBus bus = EventBus.getInstance();
        bus.unregister("SharePicToQQEvent", instance.qqListener);
        bus.unregister("SharePicToWeiboEvent", instance.weiboPicListener);
        bus.unregister("ShareLinkToWeiboEvent", instance.weiboLinkListener);
        bus.unregister("SharePicToWeixinEvent", instance.weixinListener);
        // Cleared last, so a later register builds a new instance and subscribes again.
        instance = null;
    }

    /** To the app of this package when it is installed, else through the share sheet. */
    private static boolean handOn(Activity activity, Intent send, String packageName) {
        Intent intent = send;
        if (PackageUtil.isPackageInstalled(activity, packageName)) {
            // Restricts the Intent to that one package, so no chooser is shown.
            send.setPackage(packageName);
        } else {
            // The chooser wraps send, and the read grant is set on the wrapper as well.
            intent = Intent.createChooser(send, null);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception ex) {
            Logger.w(TAG, "cannot hand the share to %s", packageName);
            ShareResultNotifier.getInstance().onError(2, "no app for the share");
            return false;
        }
    }

    /**
     * Built for each event from the share_target_url string.
     */
    private ShareParams params() {
        return new ShareParams(string(R.string.share_target_url));
    }

    private String string(int id) {
        return appContext.getString(id);
    }
}
