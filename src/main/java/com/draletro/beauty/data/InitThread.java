/*
 * Runs app initialization off the main thread: launch starts a new named thread whose run performs
 * the setup steps in a fixed order, ending with filter data. Each launch call starts another
 * thread that repeats every step.
 */
package com.draletro.beauty.data;

import com.lemon.faceu.beauty.BeautyInitializer;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.monitor.FrameStats;
import com.lemon.faceu.monitor.PerfListener;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.basic.filter.style.FilterManager;
import com.draletro.beauty.style.ModuleHub;

public class InitThread extends Thread {
    public InitThread() {
        super("InitializeThread");
    }
    public static void launch() {
        new InitThread().start();
    }

    @Override
    public void run() {
        runInitSteps();
    }

    /**
     * Steps run one after another; an exception in any step ends the thread and skips every step
     * after it.
     */
    private void runInitSteps() {
        ComponentRegistry.init();
        initStorage();
        createDirectories();
        // Reads the static appInstance, which FuApplication.onCreate sets before it calls launch.
        BeautyInitializer.initBeauty(FuApplication.appInstance);
        registerListener();
        initModules();
        initCompat();

        //延后初始化滤镜数据资源
        FilterManager.getInstance().initFilterData();
    }

    private void initStorage() {
        ForegroundPermissionInitializer.COMPANION.getInstance().init();
    }

    /**
     * ensureDir is called on every path, so all of these directories exist before initBeauty and
     * the later steps run.
     */
    private void createDirectories() {
        StringUtils.ensureDir(AppConfig.rootDir);
        StringUtils.ensureDir(AppConfig.cacheDir);
        StringUtils.ensureDir(AppConfig.imageDir);
        StringUtils.ensureDir(AppConfig.videoDir);
        StringUtils.ensureDir(AppConfig.audioDir);
        StringUtils.ensureDir(AppConfig.downloadDir);
        StringUtils.ensureDir(AppConfig.modelDir);
        StringUtils.ensureDir(AppConfig.filterDir);
        StringUtils.ensureDir(AppConfig.stickerResDir);
        StringUtils.ensureDir(AppConfig.fontDir);
        StringUtils.ensureDir(AppConfig.musicDir);
        StringUtils.ensureDir(AppConfig.effectDir);
        StringUtils.ensureDir(AppConfig.configDir);
        StringUtils.ensureDir(AppConfig.shareDir);
        StringUtils.ensureDir(AppConfig.thumbDir);
        StringUtils.ensureDir(AppConfig.patchDir);
        StringUtils.ensureDir(AppConfig.reportDir);
        StringUtils.ensureDir(AppConfig.tmpImageDir);
        StringUtils.ensureDir(IOUtil.getVideoTmpDir());
    }

    private void registerListener() {
        // getContext returns the same instance stored in onCreate.
        PerfListener perfListener = PerfListener.create(FuApplication.getContext());
        FrameStats.getInstance().setListener(perfListener);
    }


    private void initModules() {
        ModuleHub.COMPANION.getInstance().init();
    }

    private void initCompat() {
        CompatConfig.init();
    }
}
