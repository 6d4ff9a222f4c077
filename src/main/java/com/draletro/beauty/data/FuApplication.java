/*
 * Application subclass that sets up process-wide state at startup: it records itself for
 * getContext, loads the distribution channel, and configures Bugly crash reporting in every
 * process. Only in the process whose name matches the check does it also upload crash reports and
 * start the deferred init. That init runs LaunchInitManager synchronously and hands the rest to
 * InitThread.
 */
package com.draletro.beauty.data;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.lemon.app.display.AppLifecycleTracker;
import com.lemon.faceu.common.bitmap.FaceuAssistQuery;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.perf.PerfState;
import com.lemon.faceu.common.prefs.SharedPrefs;
import com.lemon.faceu.common.runtime.RuntimeConfig;
import com.lemon.faceu.monitor.FrameStats;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.stats.EventReporter;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Map;

public class FuApplication extends Application {
    /**
     * Set at the start of onCreate, and read by getContext and InitThread, so it is null before
     * that point.
     */
    static FuApplication appInstance = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes from secondary dex files can load
        // during onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        appInstance = this;
        PerfState.appCreateStartTime = System.currentTimeMillis();
        AppLifecycleTracker.INSTANCE.registerLifecycleCallbacks(this);
        // Must come before initBugly, which reads AppConfig.CHANNEL.
        initChannel();
        if (!StringUtils.isProcess(this, "com.meiyanmeizhuangzipaixangji.com")) {
            initBugly(false);
        } else {
            initBugly(true);
            startDeferredInit();
        }
        super.onCreate();
    }

    private void initChannel(){
        loadChannel();
    }

    private void startDeferredInit() {
        FrameStats.getInstance().startTrace("application_oncreate_time");
        new LaunchInitManager(this).initApp();
        // The thread runs asynchronously, so the trace around this block measures only its start,
        // not the work it does.
        InitThread.launch();

        setupBuglyDevMode();

        FrameStats.getInstance().endTrace("application_oncreate_time");
        PerfState.appCreateEndTime = System.currentTimeMillis();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        EventReporter.onDestroy();
        ForegroundPermissionInitializer.COMPANION.getInstance().release();
    }

    public static Context getContext() {
        return appInstance;
    }

    private void loadChannel() {
        // A missing key yields DEBUG; an empty stored value leaves AppConfig.CHANNEL as it was.
        String sharePrefsChl = SharedPrefs.getInstance(this).getString("channel","DEBUG");
        if (!StringUtils.isEmpty(sharePrefsChl)) {
            AppConfig.CHANNEL = sharePrefsChl;
        }
    }

    private void initBugly(boolean is_from_FuSpace) {
        CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(this);
        userStrategy.setAppChannel(AppConfig.CHANNEL);
        // True only in the matching process, so only that process uploads reports.
        userStrategy.setUploadProcess(is_from_FuSpace);
        userStrategy.setAppVersion("1.6.1.2");
        userStrategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                return super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
            }

            @Override
            public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                return super.onCrashHandleStart2GetExtraDatas(crashType, errorType, errorMessage, errorStack);
            }
        });
        Bugly.init(this, "YOUR_BUGLY_APP_ID", false, userStrategy);

        Bugly.putUserData(this, "manufacturer", Build.MANUFACTURER);
        Bugly.putUserData(this, "model", Build.MODEL);
        Bugly.putUserData(this, "branch", "HEAD");
        Bugly.putUserData(this, "rev", "15397");
        Bugly.putUserData(this, "build", "2018/08/23 14:18:23.474");

        // Because it sits inside initBugly, this runs in every process, not just the one that does
        // the deferred init.
        RuntimeConfig.getInstance().init();
    }

    public static void placeholder(String str) {
        // Intentionally empty.
    }

    private void setupBuglyDevMode() {
        // Comparing from the literal means a null query result simply counts as false.
        if ("true".equals(FaceuAssistQuery.queryAssistValue("beauty_pref_bugly_dev_device_config"))) {
            Bugly.setIsDevelopmentDevice(this, true);
        }
    }
}
