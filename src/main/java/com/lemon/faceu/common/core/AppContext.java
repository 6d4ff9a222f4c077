package com.lemon.faceu.common.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.common.notify.TipsNotifier;
import com.lemon.faceu.common.session.UserSession;
import com.lemon.faceu.common.storage2.LoginHelper;
import com.lemon.faceu.common.storage2.LoginInfo;
import com.lemon.faceu.common.storage2.StateStore;
import com.lemon.faceu.common.storage2.StickerStorage;
import com.lemon.faceu.common.storage2.SysKvConfigStorage;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.sdk.utils.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app's core: the application context, the device-wide settings and database, the current
 * account and its stores, the work thread, and the sub cores started with the service.
 */
public class AppContext implements SubCoreHost {
    private static final String TAG = "AppContext";
    private static final String KEY_GUEST_UID = "sys_guest_uid";
    private static final String KEY_FIRST_LAUNCH = "sys_first_launch_time";

    private static volatile AppContext instance;

    private final Context context;
    private final Map<String, SubCore> subCores = new LinkedHashMap<>();
    private final HandlerThread workThread;
    private final Handler workHandler;
    private final FragmentStore fragmentStore = new FragmentStore();
    private final TipsNotifier tipsNotifier = new TipsNotifier();
    private final long launchTime = System.currentTimeMillis();

    private StateStore databaseHelper;
    private SysKvConfigStorage settings;
    private StickerStorage stickerStorage;
    private UserSession account;
    private volatile boolean ready;
    private volatile boolean foreground;
    private volatile int networkState;

    private final EventListener networkStateListener = new EventListener() {
        @Override
        public boolean onEvent(Event event) {
            networkState = ((NetworkStateChangeEvent) event).networkState;
            return false;
        }
    };

    private AppContext(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        workThread = new HandlerThread("work-thread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    /**
     * Makes the core of this application; a new application (a host that starts one after another
     * in one process) gets a new core, and the old one is released.
     */
    public static synchronized void init(Context context) {
        if (instance != null && instance.context != context.getApplicationContext()) {
            instance.release();
            instance = null;
        }
        if (instance == null) {
            instance = new AppContext(context);
        }
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Opens the device stores, makes an account ready (the saved guest account, or a new one) and
     * starts the sub cores.
     */
    public synchronized void startService() {
        if (ready) {
            return;
        }
        databaseHelper = new StateStore(context);
        settings = new SysKvConfigStorage(databaseHelper);
        stickerStorage = new StickerStorage(databaseHelper);
        if (settings.getLong(KEY_FIRST_LAUNCH, 0) == 0) {
            settings.setLong(KEY_FIRST_LAUNCH, launchTime);
        }
        account = openGuestAccount();
        ready = true;
        for (SubCore subCore : subCores.values()) {
            subCore.onInit(this);
        }
        Logger.i(TAG, "service started, uid: %s", account.getUid());
    }

    private UserSession openGuestAccount() {
        String uid = settings.getString(KEY_GUEST_UID, "");
        LoginInfo info = uid.isEmpty() ? null : LoginHelper.findByUid(uid);
        if (info == null) {
            info = new LoginInfo();
            info.setUid(uid.isEmpty() ? "guest_" + UUID.randomUUID().toString().replace("-", "") : uid);
            info.setToken(UUID.randomUUID().toString());
            info.setLoginTime(System.currentTimeMillis());
            LoginHelper.saveLoginInfo(info);
            settings.setString(KEY_GUEST_UID, info.getUid());
            settings.flush();
        }
        LoginHelper.setGuestMode(true);
        return new UserSession(context, info.getUid(), info.getToken());
    }

    /**
     * Stops the sub cores and closes the stores.
     */
    public synchronized void release() {
        if (!ready) {
            return;
        }
        for (SubCore subCore : subCores.values()) {
            subCore.onRelease();
        }
        ready = false;
        account.close();
        settings.close();
        databaseHelper.close();
        workThread.quitSafely();
    }

    /**
     * Work that may wait until after the first screen: warms the account's database.
     */
    public void initAsync() {
        if (account != null) {
            account.getSettings().getString(0);
        }
    }

    public synchronized void addSubCore(String name, SubCore subCore) {
        subCores.put(name, subCore);
        if (ready) {
            subCore.onInit(this);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isAccountReady() {
        return account != null;
    }

    public Context getContext() {
        return context;
    }

    public StateStore getDatabaseHelper() {
        return databaseHelper;
    }

    /**
     * The device-wide settings (preferences, global and config values).
     */
    public SysKvConfigStorage getSettings() {
        return settings;
    }

    public StickerStorage getStickerStorage() {
        return stickerStorage;
    }

    public UserSession getAccount() {
        return account;
    }

    public HandlerThread getWorkThread() {
        return workThread;
    }

    public Handler getWorkHandler() {
        return workHandler;
    }

    public FragmentStore getFragmentStore() {
        return fragmentStore;
    }

    public TipsNotifier getTipsNotifier() {
        return tipsNotifier;
    }

    public EventListener getNetworkStateListener() {
        return networkStateListener;
    }

    public int getNetworkState() {
        return networkState;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isForeground() {
        return foreground;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public long getFirstLaunchTime() {
        return settings.getLong(KEY_FIRST_LAUNCH, launchTime);
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private com.lemon.faceu.common.effect.LockableDatabaseProvider effectDbProvider;
    private com.lemon.faceu.common.effect.EffectStorage effectStorage;
    private com.lemon.faceu.common.effect.EffectStorage filterStorage;
    private com.lemon.faceu.common.effect.EffectStorage extraEffectStorage;
    private com.lemon.faceu.common.storage.GroupStorage effectGroupStorage;
    private com.lemon.faceu.common.storage.GroupStorage filterGroupStorage;
    private com.lemon.faceu.common.storage.GroupStorage extraGroupStorage;

    /** One lockable provider over getDatabaseHelper() for all effect and group tables. */
    private synchronized com.lemon.faceu.common.effect.LockableDatabaseProvider getEffectDbProvider() {
        if (effectDbProvider == null) {
            effectDbProvider = new com.lemon.faceu.common.effect.LockableDatabaseProvider(
                    com.lemon.faceu.common.effect.DatabaseProvider.of(getDatabaseHelper()));
        }
        return effectDbProvider;
    }

    /** Effects (looks, styles; table effect_info). */
    public synchronized com.lemon.faceu.common.effect.EffectStorage getEffectStorage() {
        if (effectStorage == null) {
            effectStorage = new com.lemon.faceu.common.effect.EffectInfoStorage(getEffectDbProvider());
        }
        return effectStorage;
    }

    public com.lemon.faceu.common.effect.EffectStorage getEffectStore() {
        return getEffectStorage();
    }

    public com.lemon.faceu.common.effect.EffectStorage getEffectCache() {
        return getEffectStorage();
    }

    public com.lemon.faceu.common.effect.EffectStorage getEffectDao() {
        return getEffectStorage();
    }

    /** Filters (table filter_info). */
    public synchronized com.lemon.faceu.common.effect.EffectStorage getFilterStorage() {
        if (filterStorage == null) {
            filterStorage = new com.lemon.faceu.common.effect.FilterInfoStorage(getEffectDbProvider());
        }
        return filterStorage;
    }

    /** Makeups, the effects of group 10 (table extra_effect_info). */
    public synchronized com.lemon.faceu.common.effect.EffectStorage getExtraEffectStorage() {
        if (extraEffectStorage == null) {
            extraEffectStorage = new com.lemon.faceu.common.effect.ExtraEffectStorage(getEffectDbProvider());
        }
        return extraEffectStorage;
    }

    public synchronized com.lemon.faceu.common.storage.GroupStorage getEffectGroupStorage() {
        if (effectGroupStorage == null) {
            effectGroupStorage = new com.lemon.faceu.common.storage.GroupStorage(getEffectDbProvider(), "effect_group");
        }
        return effectGroupStorage;
    }

    public synchronized com.lemon.faceu.common.storage.GroupStorage getFilterGroupStorage() {
        if (filterGroupStorage == null) {
            filterGroupStorage = new com.lemon.faceu.common.storage.GroupStorage(getEffectDbProvider(), "filter_group");
        }
        return filterGroupStorage;
    }

    public synchronized com.lemon.faceu.common.storage.GroupStorage getExtraGroupStorage() {
        if (extraGroupStorage == null) {
            extraGroupStorage = new com.lemon.faceu.common.storage.GroupStorage(getEffectDbProvider(), "extra_effect_group");
        }
        return extraGroupStorage;
    }

    /** Sends the catalogue requests to the app's server. */
    public com.lemon.faceu.common.network.NetworkManager getNetworkManager() {
        return com.lemon.faceu.common.network.NetworkManager.getInstance();
    }

    /** Platform code sent to the server ("pf"): 1 is Android. Drop it if the core gets its own. */
    public int getPlatform() {
        return 1;
    }

    private com.lemon.faceu.common.net.SceneQueue sceneQueue;
    private com.lemon.faceu.common.log.ErrorLogStorage errorLogStorage;
    private final String sessionId = UUID.randomUUID().toString();

    /** Sends the app's server requests (global config). */
    public synchronized com.lemon.faceu.common.net.SceneQueue getSceneQueue() {
        if (sceneQueue == null) {
            sceneQueue = new com.lemon.faceu.common.net.SceneQueue();
        }
        return sceneQueue;
    }

    /** The error lines of the app's log files. */
    public synchronized com.lemon.faceu.common.log.ErrorLogStorage getErrorLogStorage() {
        if (errorLogStorage == null) {
            errorLogStorage = new com.lemon.faceu.common.log.ErrorLogStorage();
        }
        return errorLogStorage;
    }

    /** Id of this installation: made on first use and kept in the device settings. */
    public synchronized String getInstallId() {
        String installId = settings.getString("sys_install_id", "");
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString().replace("-", "");
            settings.setString("sys_install_id", installId);
            settings.flush();
        }
        return installId;
    }

    /** Id of this run of the app (session id). */
    public String getSsid() {
        return sessionId;
    }

    private volatile boolean enteredCamera;

    /** Whether the camera page was opened in this launch (the camera page calls setEnteredCamera). */
    public boolean hasEnteredCamera() {
        return enteredCamera;
    }

    public void setEnteredCamera(boolean entered) {
        enteredCamera = entered;
    }

    /** The device's region ("loc" header), from its locale. */
    public String getLocation() {
        return java.util.Locale.getDefault().getCountry();
    }

    public String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Whether the user holds the (consumable) right to use the smart effects of the filter list:
     * account setting "user_effect_usage_right". Nothing here grants it, so it is held only where
     * it was stored as 1.
     */
    public boolean hasUsageRight() {
        return getAccount().getSettings().getInt("user_effect_usage_right", 0) == 1;
    }

    /**
     * A picture already at hand, without network: path itself when it is a local file, else the copy
     * of url cached in config (under DeviceInfo.hash(url), as ImageLoaderManager keeps it); null
     * when there is none.
     */
    public android.graphics.Bitmap loadBitmap(String url, com.lemon.faceu.common.config.FileConfig config,
                                              Object options) {
        if (android.text.TextUtils.isEmpty(url)) {
            return null;
        }
        java.io.File file = new java.io.File(url.startsWith("file://") ? url.substring(7) : url);
        if (!file.isFile() && config != null) {
            file = config.getFile(com.lemon.faceu.common.bitmap.DeviceInfo.hash(url));
        }
        return file.isFile() ? android.graphics.BitmapFactory.decodeFile(file.getPath()) : null;
    }
}
