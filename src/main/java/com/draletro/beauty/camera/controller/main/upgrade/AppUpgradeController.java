/*
 * Decides when to show the app-upgrade fragment inside a host FuFragment. Version info arrives
 * from "UpdateResultEvent" on the EventBus, registered in the constructor and removed in release,
 * or from a GlobalConfigScene request started by handleInvalidPush; both paths end in
 * handleUpgradeEvent, which saves it, applies UpgradeHelper's never-show and canShowUpgradeToday
 * checks, and shows the dialog or sets pendingShow. Showing is posted 200 ms later on the main
 * thread and falls back to pendingShow if the host is not in the foreground, for
 * showPendingUpgrade to retry. A non-null upgradeFragment blocks a second dialog until
 * clearUpgradeFragment or an install path resets it.
 */
package com.draletro.beauty.camera.controller.main.upgrade;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.events.UpdateResultEvent;
import com.lemon.faceu.common.upgrade.UpgradeHelper;
import com.lemon.faceu.common.upgrade.UpgradeInfoStorage;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.basisplatform.view.AppUpgradeFragment;
import com.draletro.beauty.config.GlobalConfigScene;
import com.draletro.beauty.uimodule.fragment.FuFragment;
import com.draletro.beauty.upgrade.UpgradeChecker;

import org.json.JSONObject;

public class AppUpgradeController {

    private Handler mainHandler;

    private FuFragment fragmentHost;

    private UpgradeCallback callback;

    private AppUpgradeFragment upgradeFragment;

    // 是否需要弹出升级框
    private boolean pendingShow = false;


    public AppUpgradeController(FuFragment fragment, UpgradeCallback callback) {
        this.callback = callback;
        this.fragmentHost = fragment;

        // Handler on the main looper, so event and network callbacks arriving on other threads do
        // their UI work on the main thread.
        mainHandler = new Handler(Looper.getMainLooper());

        EventBus.getInstance().register("UpdateResultEvent", updateResultListener);
    }

    public void clearUpgradeFragment() {
        upgradeFragment = null;
    }

    /**
     * The flag is cleared after the attempt even if showUpgradeFragment declines, though the
     * delayed post sets it again when the host is in the background.
     */
    public void showPendingUpgrade() {
        if (pendingShow) {
            showRemindUpgrade();
            pendingShow = false;
        }
    }

    public void showRemindUpgrade() {
        showUpgradeFragment(3);
    }

    /**
     * Nothing happens without stored version info, while a fragment is already tracked, or when
     * the callback refuses. Only type 1 attaches fragmentListener, so its onInstall runs only for
     * fragments opened with type 1.
     */
    public void showUpgradeFragment(int type) {
        if (!TextUtils.isEmpty(pendingVersionInfo) && upgradeFragment == null) {
            if (callback.canShowUpgrade()) {
                upgradeFragment = new AppUpgradeFragment();
                if (type == 1) {
                    upgradeFragment.setUpgradeListener(fragmentListener);
                }
                showUpgradeDialog(pendingVersionInfo, upgradeFragment, type);
            }
        }
    }

    /**
     * Returns true only when UpgradeHelper says never to show; both other paths return false. The
     * message is saved before any check, so it is stored even then. The event path passes type 3
     * and the config query passes type 1; any other type stores pendingVersionInfo but shows
     * nothing.
     */
    public boolean handleUpgradeEvent(String msg, int type) {
        boolean consumed = true;
        Logger.d(TAG, "mUpdateVersionEventLsn receive upgrade event content = %s", msg);

        // save upgrade info
        new UpgradeInfoStorage().save(msg);
        Logger.d(TAG, "mUpdateVersionEventLsn receive upgrade event is remind upgrade");

        if (UpgradeHelper.neverShowUpgrade()) {
            Logger.d(TAG, "multi camera page never show update msg");
        } else if (UpgradeHelper.canShowUpgradeToday()) {
            pendingVersionInfo = msg;
            if (callback.canShowUpgrade()) {
                Logger.d(TAG, "start show app upgrade view ");
                if (type == 3) {
                    showRemindUpgrade();
                } else if (type == 1){
                    showUpgradeFragment(1);
                }
            } else {
                pendingShow = true;
            }
            consumed = false;
        } else {
            consumed = false;
            Logger.d(TAG, "multi camera show app upgrade dialog show in next day");
        }
        return consumed;
    }

    /**
     * Removing the flag keeps the same Bundle from starting a second request; each accepted call
     * replaces upgradeRequest with a new GlobalConfigScene.
     */
    public void handleInvalidPush(Bundle args) {
        if (upgradeFragment == null && args != null && args.getBoolean("app_invalid_notify", false)) {
            Logger.d(TAG, "start pull upgrade msg by unknown push message");
            args.remove("app_invalid_notify");
            upgradeRequest = new GlobalConfigScene();
            upgradeRequest.setCallback(versionQueryCallback);
            upgradeRequest.requestConfig(768);
        }
    }

    /**
     * Clearing the request callback keeps a late config result from reaching this controller;
     * unregistering uses the same name and listener object registered in the constructor.
     */
    public void release() {
        if (upgradeRequest != null) {
            upgradeRequest.setCallback(null);
        }

        EventBus.getInstance().unregister("UpdateResultEvent", updateResultListener);
    }

    /**
     * Runs 200 ms later on the main thread. If the host is in the foreground the fragment gets its
     * arguments and starts as a child; otherwise pendingShow is set and upgradeFragment is
     * dropped, so a later showPendingUpgrade can build a new one.
     */
    protected void showUpgradeDialog(final String versionInfo, final FuFragment fragment, final int type) {

        Logger.d(TAG, "multi camera accordWith show app upgrade dialog ");

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback.isForeground()) {
                    if (callback != null) {
                        callback.setUpgradeShowing(true);
                    }

                    Bundle x = new Bundle();
                    x.putString("upgrade_arg", versionInfo);
                    x.putInt("fufragment:reqcode", 108);
                    x.putInt("app_upgrade_type", type);

                    fragment.setArguments(x);
                    fragmentHost.startChildFragment(fragment);
                    Logger.d(TAG, "app upgrade fragment show");

                    callback.setUpgradeVisible(true);

                } else {
                    // sync pending show flag
                    pendingShow = true;
                    upgradeFragment = null;
                    if (callback != null) {
                        callback.setPendingShow(true);
                    }
                }
            }
        }, 200);
    }

    public interface UpgradeCallback {

        boolean isForeground();

        boolean canShowUpgrade();

        void setPendingShow(boolean pending);

        void setUpgradeShowing(boolean show);

        void setUpgradeVisible(boolean show);
    }


    /**
     * Overload for bus events: the cast expects an UpdateResultEvent, its resultPath becomes the
     * message, and handling is posted to the main thread with type 3. It returns false at once,
     * independent of the posted work.
     */
    private boolean handleUpgradeEvent(Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String msg = ((UpdateResultEvent) event).resultPath;
                handleUpgradeEvent(msg, 3);
            }
        });
        return false;
    }

    /**
     * The fragment reference is cleared first in every case. arg wins: extras are read only when
     * arg gives no path, and then both path and md5 come from extras. Example: arg null and extras
     * with a path installs the extras path and md5; with no path in either, nothing installs.
     */
    public void installUpgradedPackage(Bundle arg, Bundle extras) {
        callback.setUpgradeVisible(false);
        clearUpgradeFragment();

        String path = null;
        String md5 = null;

        if (arg != null) {
            path = arg.getString("upgrade_install_path");
            md5 = arg.getString("upgrade_install_md5");
        }

        if (TextUtils.isEmpty(path) && null != extras) {
            md5 = extras.getString("upgrade_install_md5");
            path = extras.getString("upgrade_install_path");
        }

        if (!TextUtils.isEmpty(path)) {
            UpgradeHelper.install(AppContext
                    .getInstance()
                    .getContext(), path, md5);
        }
    }

    private final static String TAG = "AppUpgradeController";

    private GlobalConfigScene upgradeRequest;
    private String pendingVersionInfo;

    /**
     * Finishes and forgets the tracked fragment, then installs 500 ms later on the main looper.
     */
    AppUpgradeFragment.UpgradeListener fragmentListener = new AppUpgradeFragment.UpgradeListener() {

        @Override
        public void onInstall(final String path, final String md5) {
            if (upgradeFragment != null) {
                Logger.d(TAG, "finish upgrade fragment");
                upgradeFragment.finish();
                upgradeFragment = null;
            }

            new Handler(AppContext.getInstance().getContext().getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    UpgradeHelper.install(AppContext.getInstance().getContext(),
                            path, md5);
                }
            }, 500);
        }
    };

    // 获取版本及壁纸信息回调
    private UpgradeChecker.Callback versionQueryCallback = new UpgradeChecker.Callback() {
        // Only a successful result with a non-empty "version" field counts; the whole JSON text
        // becomes the message, handled with type 1.
        @Override
        public void onResult(boolean ret, JSONObject jsdata) {
            if (ret && jsdata != null && !TextUtils.isEmpty(jsdata.optString("version"))) {
                handleUpgradeEvent(jsdata.toString(), 1);
            }
        }
    };

    /**
     * Registered and unregistered by reference, so this one instance must be used for both calls.
     */
    private EventListener updateResultListener = new EventListener() {
        @Override
        public boolean onEvent(Event event) {
            return handleUpgradeEvent(event);
        }
    };
}
