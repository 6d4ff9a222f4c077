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

/**
 * Runs the heavy start-up work off the main thread; its steps run in order on one thread.
 */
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

    private void runInitSteps() {
        // Runs first so that registered components are ready before storage and modules start.
        ComponentRegistry.init();
        initStorage();
        // Directories must exist before beauty init, modules or filter data write into them.
        createDirectories();
        // Depends on FuApplication.appInstance, which onCreate set before this thread was started.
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

    private void createDirectories() {
        StringUtils.mkdirs(AppConfig.rootDir);
        StringUtils.mkdirs(AppConfig.cacheDir);
        StringUtils.mkdirs(AppConfig.imageDir);
        StringUtils.mkdirs(AppConfig.videoDir);
        StringUtils.mkdirs(AppConfig.audioDir);
        StringUtils.mkdirs(AppConfig.downloadDir);
        StringUtils.mkdirs(AppConfig.modelDir);
        StringUtils.mkdirs(AppConfig.filterDir);
        StringUtils.mkdirs(AppConfig.stickerResDir);
        StringUtils.mkdirs(AppConfig.fontDir);
        StringUtils.mkdirs(AppConfig.musicDir);
        StringUtils.mkdirs(AppConfig.effectDir);
        StringUtils.mkdirs(AppConfig.configDir);
        StringUtils.mkdirs(AppConfig.shareDir);
        StringUtils.mkdirs(AppConfig.thumbDir);
        StringUtils.mkdirs(AppConfig.patchDir);
        StringUtils.mkdirs(AppConfig.reportDir);
        StringUtils.mkdirs(AppConfig.tmpImageDir);
        StringUtils.mkdirs(IOUtil.getVideoTmpDir());
    }

    private void registerListener() {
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
