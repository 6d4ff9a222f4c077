/*
 * Runs app startup in two phases: initApp does synchronous setup in a fixed order on the caller's
 * thread, and startLaunchThread hands further tasks to a dedicated launch-init handler thread. The
 * constructor stores the object as the static instance, so getInstance returns null until one is
 * built. initApp sets up file logging first so that later log calls reach the log directory. It
 * also registers the sub-core holder with AppContext before starting its service, and initializes
 * memory configuration before the filter memory pool reads it. Foreground changes and
 * camera-library logging are wired to app-wide flags, the event bus and crash reporting.
 */
package com.draletro.beauty.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.core.ForegroundMonitor;
import com.lemon.faceu.common.core.ModuleLoader;
import com.lemon.faceu.common.device.MobileInfo;
import com.lemon.faceu.common.events.GoBackgroundEvent;
import com.lemon.faceu.common.events.GoForegroundEvent;
import com.lemon.faceu.common.feature.FeatureSwitch;
import com.lemon.faceu.common.config.FileConfig;
import com.lemon.faceu.common.bitmap.FaceuAssistQuery;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.memory.MemoryConfig;
import com.lemon.faceu.common.perf.PerfState;
import com.lemon.faceu.openglfilter.base.FilterInitializer;
import com.lemon.faceu.openglfilter.base.FilterMemoryManager;
import com.lemon.faceu.sdk.context.SdkContext;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.utils.FileLogger;
import com.lemon.faceu.sdk.utils.LogSwitch;
import com.lemon.faceu.sdk.utils.LogcatDumper;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.config.GlobalConfigScene;
import com.draletro.beauty.stats.MessageConfigManager;
import com.draletro.beauty.modules.ModuleInitializer;
import com.lm.camerabase.base.CameraBase;
import com.lm.camerabase.base.FeatureFlags;
import com.lm.camerabase.utils.CameraLogger;
import com.lm.camerabase.utils.ExceptionReporter;
import com.ss.android.common.applog.AppLog;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

/**
 * 管理启动初始化流程
 */
public class LaunchInitManager {
    private boolean initStarted;
    private Context mContext;
    private Handler launchHandler;

    private static LaunchInitManager instance;

    /**
     * Returns the most recently constructed instance, or null if none has been created.
     */
    public static LaunchInitManager getInstance() {
        return instance;
    }

    public LaunchInitManager(Context context) {
        instance = this;
        mContext = context;
    }

    public void initApp() {
        // Startup timing start; preloadEndTime is taken right after module preloading, so their
        // difference covers the steps in between.
        PerfState.initStartTime = System.currentTimeMillis();
        initLogging();
        // AppContext.init runs here, so this must precede startCoreService and every later
        // AppContext.getInstance() call.
        registerSubCore();
        startCoreService();

        // When the assist provider is present, the log level is set to 0 so verbose messages are
        // logged too.
        if (FaceuAssistQuery.isProviderAvailable(mContext)) {
            Logger.setLogLevel(0);
            Logger.i("LaunchInitManger", "have assist, log verbose message");
        }

        Logger.i("LaunchInitManger", MobileInfo.info());

        // Must run before FilterMemoryManager.init, which takes its pool configuration from
        // MemoryConfig.
        MemoryConfig.init();

        preloadModules();
        PerfState.preloadEndTime = System.currentTimeMillis();
        FilterInitializer.init(mContext, FileConfig.getFilterConfig());
        FilterMemoryManager.init(MemoryConfig.getPoolConfig());
        SdkContext.init(mContext);
        initCameraBase(mContext);

        setupAppLogConfig();
        registerForegroundListener();
        // ModuleInitializer runs only when the module switch is on, after the camera base and
        // foreground listener are already set up.
        if (FeatureSwitch.isModuleEnabled()) {
            ModuleInitializer.init(mContext);
        }
    }


    private void registerSubCore(){
        AppContext.init(mContext);
        AppContext.getInstance().addSubCore("subcoreapp", new SubCoreAppHolder());
    }

    private void startCoreService() {
        AppContext.getInstance().startService();
    }

    /**
     * 设置AppLog的配置更新监听
     */
    private void setupAppLogConfig() {
        AppLog.setConfigUpdateListener(MessageConfigManager.getInstance(mContext));
    }

    private void preloadModules() {
        ModuleLoader.load("externalshare");
        ModuleLoader.load("camera");
    }

    private void initLogging() {
        // Logs go to a logs folder under the app's private files directory, and the same directory
        // and "Fu" prefix serve both the file logger and the logcat dump.
        AppConfig.logDir = mContext.getFilesDir().getPath() + File.separator + "logs";
        StringUtils.ensureDir(AppConfig.logDir);
        Logger.setFileLogger(new FileLogger(AppConfig.logDir, "Fu"));
        // Queries the assist provider once, so the logcat choice is fixed for this startup.
        Logger.setLogToLogcat(isLogToLogcatEnabled());
        LogcatDumper.start(AppConfig.logDir, "Fu", ".logcat");
    }

    /**
     * 开启launchHandler，在handler线程中安排app启动相关的事务
     */
    public void startLaunchThread() {
        // Calls after the first do nothing on this instance, so only one launch-init thread is
        // created by it.
        if (!initStarted) {
            HandlerThread handlerThread = new HandlerThread("launch-init");
            handlerThread.start();

            launchHandler = new Handler(handlerThread.getLooper());
            launchHandler.post(new Runnable() {
                @Override
                public void run() {
                    runLaunchTasks();
                }
            });
            initStarted = true;
        }
    }

    /**
     * Runs on the launch-init thread: async AppContext init first, then camera path discovery,
     * scanner loading, the config request, the no-media file and the log mode read from settings.
     */
    private void runLaunchTasks() {
        AppContext.getInstance().initAsync();
        // get specified camera path
        String specailCameraPath = IOUtil.getCameraDirectory(mContext);
        // AppConfig.cameraPath keeps its existing value when no device-specific camera directory
        // is returned.
        if (!TextUtils.isEmpty(specailCameraPath)) {
            Logger.i("LaunchInitManger", "get specailCameraPath=" + specailCameraPath);
            AppConfig.cameraPath = specailCameraPath;
        }

        ModuleLoader.load("scanner");
        // App config (2) and upgrade info (768) from the config server.
        new GlobalConfigScene().requestConfig(2 | 768);
        IOUtil.createNoMediaFile(AppConfig.noMediaDir);
        // The second argument, 1, is the value used when the setting is not stored.
        LogSwitch.logMode = AppContext.getInstance().getSettings().getInt(20162, 1);
    }

    boolean isLogToLogcatEnabled() {
        String strLogToLogcatState = FaceuAssistQuery.queryValue(mContext, "beauty_pref_log_to_logcat");
        // Only the exact string "true" enables logcat output; "TRUE" or an empty result yields
        // false.
        if (!StringUtils.isEmpty(strLogToLogcatState)) {
            return strLogToLogcatState.equals("true");
        }
        return false;
    }

    /**
     * 监听前后台事件
     */
    void registerForegroundListener() {
        // Each callback updates two separate flags, the common AppContext foreground state and the
        // camera base's inBackground, then posts the matching event on the main looper.
        ForegroundMonitor.getInstance().setListener(new ForegroundMonitor.Listener() {
            @Override
            public void onForeground() {
                AppContext.getInstance().setForeground(true);
                com.lm.camerabase.config.AppContext.inBackground = false;
                EventBus.getInstance().postOnLooper(new GoForegroundEvent(), Looper.getMainLooper());
            }

            @Override
            public void onBackground() {
                AppContext.getInstance().setForeground(false);
                com.lm.camerabase.config.AppContext.inBackground = true;
                EventBus.getInstance().postOnLooper(new GoBackgroundEvent(), Looper.getMainLooper());
            }
        });
    }

    void initCameraBase(Context context) {
        CameraBase.init(context);
        // Camera-library log calls are passed to the app Logger unchanged, format arguments
        // included.
        CameraBase.setLogger(new CameraLogger() {
            @Override
            public void d(String tag, String msg, Object... args) {
                Logger.d(tag, msg, args);
            }

            @Override
            public void i(String tag, String msg, Object... args) {
                Logger.i(tag, msg, args);
            }

            @Override
            public void w(String tag, String msg, Object... args) {
                Logger.w(tag, msg, args);
            }

            @Override
            public void e(String tag, String msg, Object... args) {
                Logger.e(tag, msg, args);
            }

            @Override
            public void e(String tag, String msg, Throwable throwable) {
                Logger.e(tag, msg, throwable);
            }
        });
        // The report logger formats the message before passing it to BuglyLog, so "id %d" with 3
        // becomes "id 3". The exception reporter writes the throwable's message to the logcat dump
        // and also posts the throwable to crash reporting.
        CameraBase.setReportLogger(new CameraLogger() {
            @Override
            public void d(String tag, String msg, Object... args) {
                BuglyLog.d(tag, String.format(msg, args));
            }

            @Override
            public void i(String tag, String msg, Object... args) {
                BuglyLog.i(tag, String.format(msg, args));
            }

            @Override
            public void w(String tag, String msg, Object... args) {
                BuglyLog.w(tag, String.format(msg, args));
            }

            @Override
            public void e(String tag, String msg, Object... args) {
                BuglyLog.e(tag, String.format(msg, args));
            }

            @Override
            public void e(String tag, String msg, Throwable throwable) {
                BuglyLog.e(tag, msg, throwable);
            }
        }, new ExceptionReporter() {
            @Override
            public void report(Throwable throwable) {
                LogcatDumper.writeMessage(throwable.getMessage());
                CrashReport.postCatchedException(throwable);
            }
        });

        // Copies the device compatibility flag into the camera library once CameraBase has been
        // initialized.
        FeatureFlags.cameraCompatFlag = CompatConfig.cameraConfig.cameraCompatFlag;
    }
}
