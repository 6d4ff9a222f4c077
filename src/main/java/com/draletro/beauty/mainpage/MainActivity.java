package com.draletro.beauty.mainpage;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.draletro.beauty.basic.filter.beautyfilter.BeautyFilterFactory;
import com.draletro.beauty.basic.filter.beautyfilter.BeautyPanelLayout;
import com.draletro.beauty.basic.filter.beautyfilter.adapter.BaseFilterAdapter;
import com.draletro.beauty.basic.filter.beautyfilter.adapter.DualFilterAdapter;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterItem;
import com.draletro.beauty.basic.filter.style.StyleFilterFragment;
import com.draletro.beauty.camera.ShutterButton;
import com.draletro.beauty.camera.controller.main.recorder.RecorderController;
import com.draletro.beauty.camera.controller.main.upgrade.AppUpgradeController;
import com.draletro.beauty.decorate.VideoDecorateFragment;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.GroupItem;
import com.lemon.faceu.common.effect.StyleGroup;
import com.draletro.beauty.camera.controller.main.exposure.ExposureController;
import com.draletro.beauty.camera.controller.main.permission.PermissionController;
import com.draletro.beauty.camera.controller.main.setting.SettingCallback;
import com.draletro.beauty.camera.controller.main.setting.SettingPanelController;
import com.draletro.beauty.camera.controller.main.setting.SwitchLightLayout;
import com.draletro.beauty.camera.controller.main.shutter.ShutterButtonController;
import com.draletro.beauty.data.LaunchInitManager;
import com.draletro.beauty.scoreguide.ScoreGuide;
import com.draletro.beauty.stats.CameraConfigApplier;
import com.draletro.beauty.uimodule.fragment.BaseActivity;
import com.draletro.beauty.uimodule.fragment.HoldStateController;
import com.draletro.beauty.uimodule.view.EffectsButton;
import com.lemon.faceu.common.bitmap.BitmapUtil;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.plugin.camera.helper.CameraViewHelper;
import com.lemon.faceu.plugin.camera.render.CameraCapability;
import com.lemon.faceu.plugin.camera.render.CameraParams;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.sdk.utils.Logger;
import com.lm.fucamera.controller.CameraController;
import com.lm.fucamera.controller.CaptureResult;
import com.lm.fucamera.display.CameraDisplayView;
import com.lm.fucamera.display.PictureCapture;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The launcher and camera page. Opening it starts the deferred launch work; it may be opened again
 * by a StartMainActivityEvent with the tab to show ("launch_case"). It opens the camera into its
 * CameraDisplayView and owns the page's controllers, forwarding keys, Back, touches and lifecycle
 * to them.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    private CameraDisplayView cameraView;
    private boolean frontCamera = true;
    private boolean cameraOpened = false;
    private boolean flashOn = false;
    private ExposureController exposureController;
    private SettingPanelController settingPanelController;
    private ShutterButtonController shutterController;
    private HoldStateController holdStateController;
    private PermissionController permissionController;
    private RecorderController recorderController;
    private boolean recording;
    private AppUpgradeController upgradeController;
    private CameraOverlayFragment overlayFragment;
    private StyleFilterFragment styleFilterFragment;
    private BeautyPanelLayout beautyPanel;
    private DualFilterAdapter beautyAdapter;
    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView(FrameLayout contentView, Bundle savedInstanceState) {
        Logger.i(TAG, "launch_case: %s, from start event: %b", getIntent().getStringExtra("launch_case"),
                getIntent().getBooleanExtra("is_from_start_event", false));
        LaunchInitManager launchInitManager = LaunchInitManager.getInstance();
        if (launchInitManager != null) {
            launchInitManager.startLaunchThread();
        }
        AppContext.getInstance().setEnteredCamera(true);

        View root = findViewById(R.id.rl_camera_container);
        cameraView = (CameraDisplayView) findViewById(R.id.camera_display_view);
        cameraView.getFuCameraCore().setCaptureOptions(new CameraCapability());

        exposureController = new ExposureController(root, 0, new ExposureController.OnExposureChangeListener() {
            @Override
            public void onExposureChanged(float scale, int level) {
                CameraController controller = CameraViewHelper.Companion.getCameraController(cameraView);
                if (controller != null) {
                    controller.setCameraParameter("exposure-compensation", Math.round(scale * 10));
                }
            }
        });
        settingPanelController = new SettingPanelController(root, settingCallback);
        SwitchLightLayout lightLayout = (SwitchLightLayout) findViewById(R.id.switch_light_layout);
        lightLayout.setSwitchLightClickLsn(new EffectsButton.OnClickEffectButtonListener() {
            @Override
            public void onClickEffectButton() {
                flashOn = lightLayout.getCurStatusMode() != SwitchLightLayout.LightMode.LIGHT_OFF;
                CameraViewHelper.Companion.setFlashEnabled(cameraView,
                        lightLayout.getCurStatusMode() == SwitchLightLayout.LightMode.FLASH_LIGHT_ON);
            }
        });
        ((EffectsButton) findViewById(R.id.btn_switch_camera)).setOnClickEffectButtonListener(
                new EffectsButton.OnClickEffectButtonListener() {
                    @Override
                    public void onClickEffectButton() {
                        frontCamera = !frontCamera;
                        settingPanelController.onCameraSwitch();
                        openCamera();
                    }
                });

        permissionController = new PermissionController();
        holdStateController = new HoldStateController(holdStateListener);
        shutterController = new ShutterButtonController(root, 0);
        shutterController.setShutterListener(shutterListener);
        shutterController.setClickable(true);

        recorderController = new RecorderController(recorderCallback);
        initBeautyPanel();
        initFragments();

        EventBus.getInstance().register("HideSettingContentEvent", hideSettingListener);
        new ScoreGuide(this).showScoreGuideIfNeeded();
    }

    private final SettingCallback settingCallback = new SettingCallback() {
        @Override
        public void onPreviewLayout(int index, int gridType) {
            // Called with the grid choice (index, type) rather than a size; saved as setting 159.
            AppContext.getInstance().getSettings().setInt(159, gridType);
        }

        @Override
        public void onSettingToggled(boolean showSetting) {
            if (showSetting) {
                exposureController.hide();
            }
        }

        @Override
        public boolean hasSoftLight() {
            return frontCamera;
        }

        @Override
        public boolean hasFlash() {
            return !frontCamera && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }
    };

    private void openCamera() {
        CameraParams params = new CameraParams(frontCamera, 30, 3, 500, false, false);
        CameraViewHelper.Companion.openCamera(cameraView, params, new CameraController.CaptureListener() {
            @Override
            public void onCaptured(CaptureResult result) {
                cameraOpened = true;
                CameraViewHelper.Companion.startCamera(cameraView);
                settingPanelController.onRefresh();
            }

            @Override
            public void onError() {
                Logger.e(TAG, "open camera failed, front: %b", frontCamera);
            }
        });
    }

    private final ShutterButton.ShutterNormalVideoEventListener shutterListener =
            new ShutterButton.ShutterNormalVideoEventListener() {
                @Override
                public void onShutterClick() {
                    settingPanelController.hideSettingIfShown();
                    takePicture();
                }

                @Override
                public void onLongPressStart() {
                    permissionController.checkAudioPermission(MainActivity.this);
                    holdStateController.hold();
                }

                @Override
                public void onLongPressEnd() {
                    holdStateController.finish();
                }
            };

    private final HoldStateController.HoldStateListener holdStateListener = new HoldStateController.HoldStateListener() {
        @Override
        public void onHoldStarted() {
            shutterController.shrinkForRecord();
            recording = recorderController.startRecord(MainActivity.this, cameraView, 0, true);
        }

        @Override
        public void onHoldEnded() {
            shutterController.restoreFromRecord();
            shutterController.clearRecordState();
            stopRecord();
        }

        @Override
        public void onCancelled() {
            shutterController.showAndReset();
            stopRecord();
        }
    };

    /**
     * Ends a recording: the FFmpeg recorder answers through onRecordFinished; the MediaCodec
     * recorder has its file once the camera core has run the stop (its GL queue), then the video
     * opens in the decorate page.
     */
    private void stopRecord() {
        if (!recording) {
            return;
        }
        recording = false;
        final String path = recorderController.stopRecord(cameraView, null);
        if (path != null && !recorderController.isRecording()) {
            cameraView.getFuCameraCore().queueEvent(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            openVideoDecorate(path);
                        }
                    });
                }
            });
        }
    }

    private final RecorderController.RecorderCallback recorderCallback = new RecorderController.RecorderCallback() {
        @Override
        public void setBgmEnabled(boolean ret) {
        }

        @Override
        public void onRecordFinished(final String path) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    openVideoDecorate(path);
                }
            });
        }

        @Override
        public void onRecordError(Throwable t) {
            Logger.e(TAG, "record error: %s", t.getMessage());
            recording = false;
        }

        @Override
        public void onFfmpegError(Throwable t) {
            onRecordError(t);
        }

        @Override
        public void onRecorderError(Throwable t) {
            onRecordError(t);
        }
    };

    /** The recorded video in the decorate page, over the camera. */
    private void openVideoDecorate(String path) {
        if (path == null || !new File(path).isFile()) {
            Logger.e(TAG, "no recorded video at %s", path);
            return;
        }
        Bundle args = new Bundle();
        args.putString("video_path", path);
        args.putInt("grid_id", AppContext.getInstance().getSettings().getInt(159, 1));
        args.putBoolean("is_Gif", false);
        args.putBoolean("is_watermark_already_add", true);
        args.putBoolean("is_mix_audio", false);
        args.putInt("record_intro_from", 0);
        args.putInt("phoneDirection", 0);
        args.putInt("phoneOrigDegress", 0);
        overlayFragment.startFragmentForResult(REQ_VIDEO_DECORATE, new VideoDecorateFragment(), args);
    }

    private static final int REQ_VIDEO_DECORATE = 109;
    private static final int REQ_APP_UPGRADE = 108;

    /** The fragment layer over the camera (upgrade prompt, decorate page) and the looks panel. */
    private void initFragments() {
        overlayFragment = new CameraOverlayFragment();
        styleFilterFragment = new StyleFilterFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_camera_overlay, overlayFragment, "camera_overlay")
                .add(R.id.fl_style_filter_container, styleFilterFragment, "style_filter")
                .hide(styleFilterFragment)
                .commitNow();
        upgradeController = new AppUpgradeController(overlayFragment, new AppUpgradeController.UpgradeCallback() {
            @Override
            public boolean isForeground() {
                return AppContext.getInstance().isForeground() && resumed;
            }

            @Override
            public boolean canShowUpgrade() {
                return resumed;
            }

            @Override
            public void setPendingShow(boolean pending) {
            }

            @Override
            public void setUpgradeShowing(boolean show) {
            }

            @Override
            public void setUpgradeVisible(boolean show) {
            }
        });
        ((EffectsButton) findViewById(R.id.btn_camera_filter)).setOnClickEffectButtonListener(
                new EffectsButton.OnClickEffectButtonListener() {
                    @Override
                    public void onClickEffectButton() {
                        findViewById(R.id.fl_beauty_panel).setVisibility(View.GONE);
                        toggleStylePanel(styleFilterFragment.isHidden());
                    }
                });
    }

    private void toggleStylePanel(boolean show) {
        View container = findViewById(R.id.fl_style_filter_container);
        container.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            getSupportFragmentManager().beginTransaction().show(styleFilterFragment).commitNow();
        } else {
            styleFilterFragment.onPageLeave();
            getSupportFragmentManager().beginTransaction().hide(styleFilterFragment).commitNow();
        }
    }

    /** The beauty panel: the built-in face items (panel 1) and makeups (panel 2). */
    private void initBeautyPanel() {
        beautyPanel = new BeautyPanelLayout(this);
        ((FrameLayout) findViewById(R.id.fl_beauty_panel)).addView(beautyPanel);
        beautyAdapter = new DualFilterAdapter(this, beautyListener);
        setBeautyContent(1L, BeautyFilterFactory.getFaceFilters(this));
        setBeautyContent(2L, BeautyFilterFactory.getMakeupFilters(this));
        beautyPanel.setAdapter(beautyAdapter);
        beautyPanel.setPanelType(0);
        ((EffectsButton) findViewById(R.id.btn_camera_beauty)).setOnClickEffectButtonListener(
                new EffectsButton.OnClickEffectButtonListener() {
                    @Override
                    public void onClickEffectButton() {
                        View panel = findViewById(R.id.fl_beauty_panel);
                        if (!styleFilterFragment.isHidden()) {
                            toggleStylePanel(false);
                        }
                        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });
    }

    private void setBeautyContent(long panelType, List<EffectInfo> filters) {
        StyleGroup group = new StyleGroup();
        group.groupId = panelType;
        group.setEffects(filters);
        List<GroupItem> items = new ArrayList<>();
        for (EffectInfo info : filters) {
            items.add(new FilterItem(info));
        }
        beautyAdapter.setFilterContent("", panelType, group, new HashMap<Long, Long>(), new HashMap<Long, Long>());
        beautyAdapter.setItems(panelType, items);
    }

    private final BaseFilterAdapter.FilterListener beautyListener = new BaseFilterAdapter.FilterListener() {
        @Override
        public void onItemClick(int pos) {
        }

        @Override
        public void onItemLongClick(int position) {
        }

        @Override
        public void onFilterChanged(int pos, long id, GroupItem item) {
        }

        @Override
        public void onPanelItemChanged(long panelType, EffectInfo info) {
        }

        @Override
        public void onFilterSelected(int position, long panelType, com.lemon.faceu.plugin.camera.misc.CameraParams cameraParams,
                                     EffectInfo info, long originId) {
            Logger.i(TAG, "beauty item %d selected on panel %d", info == null ? -1 : info.getId(), panelType);
            if (cameraParams != null) {
                com.draletro.beauty.stats.EventReporter.reportEffectParams(cameraParams);
            }
        }

        @Override
        public void onFilterDownload(EffectInfo info) {
        }

        @Override
        public void onShowChanged(boolean show) {
        }
    };

    private boolean resumed;

    @Override
    protected void onRequestResult(int requestCode, int resultCode, Bundle args, Bundle data) {
        if (requestCode == REQ_APP_UPGRADE) {
            upgradeController.installUpgradedPackage(args, data);
        }
    }

    private void takePicture() {
        cameraView.getFuCameraCore().takePicture(new PictureCapture.BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                File file = new File(AppConfig.imageDir, "IMG_" + System.currentTimeMillis() + ".jpg");
                file.getParentFile().mkdirs();
                if (BitmapUtil.saveBitmap(bitmap, file, Bitmap.CompressFormat.JPEG)) {
                    CameraConfigApplier.CameraConfig config = new CameraConfigApplier.CameraConfig();
                    config.frontCamera = frontCamera;
                    config.outputPath = file.getPath();
                    config.enableMirror = frontCamera;
                    CameraConfigApplier.applyConfig(config);
                    new ScoreGuide(MainActivity.this).increasePictureSaveTimes();
                } else {
                    Logger.e(TAG, "save picture failed: %s", file.getPath());
                }
            }

            @Override
            public void onFailed() {
                Logger.e(TAG, "take picture failed");
            }
        });
    }

    private final EventListener hideSettingListener = new EventListener() {
        @Override
        public boolean onEvent(Event event) {
            settingPanelController.hideSettingIfShown();
            return false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.onResume();
        if (cameraOpened) {
            CameraViewHelper.Companion.resumeCamera(cameraView);
        } else {
            openCamera();
        }
        settingPanelController.onResume();
        resumed = true;
        upgradeController.showPendingUpgrade();
    }

    @Override
    protected void onPause() {
        resumed = false;
        stopRecord();
        recorderController.onPause();
        settingPanelController.onPause();
        CameraController controller = CameraViewHelper.Companion.getCameraController(cameraView);
        if (controller != null) {
            controller.pause();
        }
        cameraView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister("HideSettingContentEvent", hideSettingListener);
        upgradeController.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (settingPanelController.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (settingPanelController.onBackPressed()) {
            return;
        }
        if (!styleFilterFragment.isHidden()) {
            toggleStylePanel(false);
            return;
        }
        View beauty = findViewById(R.id.fl_beauty_panel);
        if (beauty.getVisibility() == View.VISIBLE) {
            beauty.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && settingPanelController.isPanelShowing(2)
                && !isInside(findViewById(R.id.rl_camera_setting_content), ev)
                && !isInside(findViewById(R.id.btn_camera_setting), ev)
                && settingPanelController.onTouchIntercept(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap on the preview focuses there and shows the exposure bar.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            CameraViewHelper.Companion.setFocusArea(cameraView,
                    new Point((int) event.getX(), (int) event.getY()), 100, 100);
            exposureController.show();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private static boolean isInside(View view, MotionEvent ev) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return ev.getRawX() >= location[0] && ev.getRawX() < location[0] + view.getWidth()
                && ev.getRawY() >= location[1] && ev.getRawY() < location[1] + view.getHeight();
    }
}
