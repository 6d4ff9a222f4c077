package com.draletro.beauty.mainpage;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.draletro.beauty.camera.ShutterButton;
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
        }

        @Override
        public void onHoldEnded() {
            shutterController.restoreFromRecord();
            shutterController.clearRecordState();
        }

        @Override
        public void onCancelled() {
            shutterController.showAndReset();
        }
    };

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
    }

    @Override
    protected void onPause() {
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
