package com.draletro.beauty.mainpage;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;

import com.draletro.beauty.albumimport.CombineInfoBuilder;
import com.draletro.beauty.basic.filter.BaseFilterFragment;
import com.draletro.beauty.basic.filter.FilterLevelView;
import com.draletro.beauty.basic.filter.beautyfilter.BeautyFilterFactory;
import com.draletro.beauty.basic.filter.beautyfilter.FilterBarView;
import com.draletro.beauty.basic.filter.style.FilterManager;
import com.draletro.beauty.camera.PickFaceView;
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
import com.lemon.faceu.common.events.FilterSelectEvent;
import com.lemon.faceu.plugin.camera.decorate.DecorateManager;
import com.lemon.faceu.plugin.camera.hqcapture.HqCaptureHelper;
import com.lemon.faceu.plugin.camera.helper.CameraViewHelper;
import com.lemon.faceu.plugin.camera.render.CameraCapability;
import com.lemon.faceu.plugin.camera.render.CameraParams;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.sdk.thread.TaskExecutor;
import com.lemon.faceu.sdk.utils.Logger;
import com.lm.fucamera.controller.CameraController;
import com.lm.fucamera.controller.CaptureResult;
import com.lm.fucamera.display.CameraDisplayView;
import com.lm.fucamera.display.PictureCapture;
import com.bumptech.glide.Glide;
import com.draletro.beauty.reporting.event.EventChannel;
import com.draletro.beauty.stats.EventReporter;
import com.draletro.beauty.style.FilterUpdateExecutor;
import com.draletro.beauty.style.ModuleHub;
import com.draletro.beauty.webjs.H5EntranceController;
import com.draletro.beauty.webjs.WebJSActivity;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.config.UrlConfig;
import com.lemon.faceu.common.format.TimeFormatter;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilter;
import com.lemon.faceu.plugin.camera.fpsreport.CameraTimeRecorder;
import com.lemon.faceu.plugin.camera.fpsreport.FpsReporter;
import com.lemon.faceu.plugin.camera.grid.GridManager;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lm.camerabase.detect.OrientationProvider;
import com.lm.fucamera.capture.CaptureAction;
import com.lm.fucamera.display.GlRenderer;
import com.lm.fucamera.sensor.ProviderFactory;
import org.json.JSONObject;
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
public class MainActivity extends BaseActivity implements BaseFilterFragment.FilterHost {
    private static final String TAG = "MainActivity";

    private CameraDisplayView cameraView;
    /**
     * Starts on the front camera; only the switch button flips it.
     */
    private boolean frontCamera = true;
    private ExposureController exposureController;
    private SettingPanelController settingPanelController;
    private ShutterButtonController shutterController;
    private HoldStateController holdStateController;
    private PermissionController permissionController;
    private RecorderController recorderController;
    /**
     * True only between a successful startRecord and the first stopRecord or record error.
     */
    private boolean recording;
    private AppUpgradeController upgradeController;
    private CameraOverlayFragment overlayFragment;
    private StyleFilterFragment styleFilterFragment;
    private BeautyPanelLayout beautyPanel;
    private DualFilterAdapter beautyAdapter;
    /** The beauty panel's level view and the face part it acts on. */
    private FilterLevelView faceLevelView;
    /**
     * Set only when a face item applies to a part; 0 until then.
     */
    private long facePart;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The filters drawn on the preview, keyed by their render slot, and the sticker (-413 none). */
    private final SparseArray<com.lemon.faceu.plugin.camera.misc.CameraParams> selection = new SparseArray<>();
    private long effectId = -413L;
    private FilterBarView filterBar;
    private PickFaceView pickFaceView;
    private List<EffectInfo> faceItems;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * The zoom ratio shown in the settings panel, kept between 1 and 4.
     */
    private float zoom = 1f;
    /** The phone's direction in quarter turns (0 upright, 1 left side down), and at record start. */
    private OrientationProvider orientation;
    private int recordDirection;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView(FrameLayout contentView, Bundle savedInstanceState) {
        Logger.i(TAG, "launch_case: %s, from start event: %b", getIntent().getStringExtra("launch_case"),
                getIntent().getBooleanExtra("is_from_start_event", false));
        LaunchInitManager launchInitManager = LaunchInitManager.getInstance();
        // The deferred launch work starts here. When the manager does not exist, nothing is
        // started.
        if (launchInitManager != null) {
            launchInitManager.startLaunchThread();
        }
        AppContext.getInstance().setEnteredCamera(true);
        // Reported only on a fresh start, not when the page is recreated from saved state.
        if (savedInstanceState == null) {
            EventReporter.reportLaunch(getIntent().getStringExtra("launch_case"), this);
        }

        View root = findViewById(R.id.rl_camera_container);
        cameraView = (CameraDisplayView) findViewById(R.id.camera_display_view);
        // takePicture reads isHqCaptureEnabled from these options on every shot.
        cameraView.getFuCameraCore().setCaptureOptions(new CameraCapability());

        exposureController = new ExposureController(root, 0, new ExposureController.OnExposureChangeListener() {
            @Override
            public void onExposureChanged(float scale, int level) {
                CameraController controller = CameraViewHelper.Companion.getCameraController(cameraView);
                if (controller != null) {
                    // The bar's level runs from 0 (top) over 50 (none) to 100; the camera's index
                    // from its max over 0 to its min.
                    int end = StringUtils.parseInt(String.valueOf(controller.getParameter(
                            level < 50 ? "max-exposure-compensation" : "min-exposure-compensation")));
                    // Level 25 with a max of 4 gives round(4 * 25 / 50) = 2. Level 75 with a min
                    // of -4 gives -2. Level 50 gives 0 whichever end is read.
                    controller.setCameraParameter("exposure-compensation", Math.round(end * Math.abs(50 - level) / 50f));
                }
            }
        });
        settingPanelController = new SettingPanelController(root, settingCallback);
        ((SwitchLightLayout) findViewById(R.id.switch_light_layout)).setSwitchLightClickLsn(new EffectsButton.OnClickEffectButtonListener() {
            @Override
            public void onClickEffectButton() {
                applyLight();
            }
        });
        ((EffectsButton) findViewById(R.id.btn_switch_camera)).setOnClickEffectButtonListener(
                new EffectsButton.OnClickEffectButtonListener() {
                    @Override
                    public void onClickEffectButton() {
                        // The side flips first, so the settings panel, the label and openCamera
                        // all see the new camera.
                        frontCamera = !frontCamera;
                        settingPanelController.onCameraSwitch();
                        updateCameraLabel();
                        openCamera();
                    }
                });

        permissionController = new PermissionController();
        holdStateController = new HoldStateController(holdStateListener);
        shutterController = new ShutterButtonController(root, 0);
        shutterController.setShutterListener(shutterListener);
        shutterController.setClickable(true);
        shutterController.enableRecordMode();

        recorderController = new RecorderController(recorderCallback);
        // Runs before initPickFace, whose chooser uses beautyAdapter, and before
        // applyPreviewLayout, which passes the ratio to filterBar.
        initBeautyPanel();
        // Creates styleFilterFragment, which the gesture listener, the beauty button and
        // onBackPressed use without a null check.
        initFragments();

        initPickFace();
        // Setting 159 holds the grid choice; 1 (3:4) until one is chosen.
        applyPreviewLayout(AppContext.getInstance().getSettings().getInt(159, 1));
        updateCameraLabel();
        scaleDetector = new ScaleGestureDetector(this, scaleListener);
        gestureDetector = new GestureDetector(this, gestureListener);
        orientation = ProviderFactory.create(getApplicationContext());

        // Both listeners are unregistered in onDestroy, along with the H5 listener registered in
        // initH5Entrance.
        EventBus.getInstance().register("HideSettingContentEvent", hideSettingListener);
        EventBus.getInstance().register("EffectUpdateSuccessEvent", effectUpdateListener);
        initH5Entrance();
        new ScoreGuide(this).showScoreGuideIfNeeded();
    }

    /** Draws the current selection: the chain rebuilt from the selected filters and the sticker. */
    private void applySelection() {
        // Rebuilt from the whole selection and effectId every time, not patched, so the chain
        // always matches selection.
        cameraView.getFuCameraCore().setFilterChain(new CombineInfoBuilder(FilterManager.getInstance(), false)
                .build(selection, effectId).faceFilterGroup);
    }

    /**
     * The selected filters saved at the last run (setting 28): each one loaded goes in at once, one
     * not loaded yet is loaded and goes in when its data arrives.
     */
    private void loadSavedSelection() {
        // Ids are joined by ";", so "12;40" restores 12 and 40. Parts that give 0 or less, as the
        // -1 default does, are skipped. An empty setting splits into one empty part and restores
        // nothing.
        String[] parts = AppContext.getInstance().getSettings().getString(28, "").split(";");
        for (int i = 0; i < parts.length; i++) {
            final long id = StringUtils.parseLong(parts[i], -1);
            if (id > 0 && !restoreFilter(id)) {
                // i is the id's place in the saved list. The post moves the restore to the main
                // thread, where selection is read and written.
                FilterManager.getInstance().loadFilter(id, i, new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The page may be gone when the data arrives. restoreFilter is
                                // true once the data is loaded, whether or not the slot was free,
                                // so a redraw follows either way.
                                if (!isDestroyed() && restoreFilter(id)) {
                                    applySelection();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Puts a saved filter's loaded data in its slot under the id it was saved with (the loaders
     * keep it as effectId), unless the slot is taken; a look is the looks panel's current one, the
     * reshape takes each face part's level. False while its data is not loaded.
     */
    private boolean restoreFilter(long id) {
        com.lemon.faceu.plugin.camera.misc.CameraParams data = FilterManager.getInstance().getFilterData(id);
        if (data == null) {
            return false;
        }
        int slot = slotOf(kindOf(data));
        // A filter selected since, or restored first, keeps the slot. The saved one does not
        // replace it, yet still counts as restored.
        if (selection.get(slot) == null) {
            // saveSelection writes filterId back, so the restored entry keeps the id it was saved
            // under.
            data.filterId = (int) id;
            selection.put(slot, data);
            if (data.category == 3) {
                styleFilterFragment.setCurrentLook(id);
            } else if (slot == 8) {
                applyFaceParts();
            }
        }
        return true;
    }

    /** Puts a filter the panels loaded into the selection, redraws and keeps the choice. */
    private void select(com.lemon.faceu.plugin.camera.misc.CameraParams params) {
        // Replaces whatever filter held the same slot; a new look or colour filter replaces the
        // old one in slot 10.
        selection.put(slotOf(kindOf(params)), params);
        applySelection();
        saveSelection();
    }

    /**
     * Keeps the choice for the next start and a photo's report: the selected filters (setting 28)
     * and the makeups among them, through the catalogue's filter executor.
     */
    private void saveSelection() {
        List<Long> filters = new ArrayList<>();
        List<Long> makeups = new ArrayList<>();
        // SparseArray iterates in ascending slot order, so the saved ids follow the slots, not the
        // order they were chosen in.
        for (int i = 0; i < selection.size(); i++) {
            filters.add((long) selection.valueAt(i).filterId);
            if (selection.valueAt(i).category == 2) {
                makeups.add((long) selection.valueAt(i).filterId);
            }
        }
        FilterUpdateExecutor executor =
                ModuleHub.COMPANION.getInstance().getFilterUpdateExecutor();
        executor.saveFilterIds(filters);
        executor.saveMakeupIds(makeups);
        // The makeups and the look are account settings: written now, not when 40 are pending.
        AppContext.getInstance().getAccount().getSettings().flush();
    }

    /**
     * The loaders give the effect's folder as resPath and its kind as type/detailType; the chain
     * builder reads the folder as dirPath and the kind as category (1 face, 2 makeup, 3 colour
     * filter or look) and subType.
     */
    private static com.lemon.faceu.plugin.camera.misc.CameraParams kindOf(com.lemon.faceu.plugin.camera.misc.CameraParams params) {
        // Fills in only what is missing and changes params in place; a given dirPath or a non-zero
        // category is kept. Type 4 with detailType -1 gives subType 4 and category 1, which slotOf
        // maps to 8.
        if (params.dirPath == null) {
            params.dirPath = params.resPath;
        }
        if (params.category == 0) {
            params.subType = params.detailType >= 0 ? params.detailType : params.type;
            switch (params.subType) {
                case 3:
                case 4:
                case 13:
                case 14:
                case 18:
                    params.category = 1;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    params.category = 2;
                    break;
                default:
                    params.category = 3;
                    break;
            }
        }
        return params;
    }

    /** The chain slot CombineInfoBuilder draws a filter at; one filter per slot. */
    static int slotOf(com.lemon.faceu.plugin.camera.misc.CameraParams params) {
        // Category 3 has the single slot 10, so a look and a colour filter replace each other. An
        // unlisted face subType goes to 30 + subType, an unlisted makeup to 17, and any other
        // category to 60 + category.
        switch (params.category) {
            case 1:
                switch (params.subType) {
                    case 3:
                        return 4;
                    case 4:
                        return 8;
                    case 13:
                        return 20;
                    case 14:
                        return 21;
                    case 18:
                        return 22;
                    default:
                        return 30 + params.subType;
                }
            case 2:
                switch (params.subType) {
                    case 6:
                        return 13;
                    case 7:
                        return 14;
                    case 8:
                        return 15;
                    case 9:
                        return 16;
                    default:
                        return 17;
                }
            case 3:
                return 10;
            default:
                return 60 + params.category;
        }
    }

    /**
     * The reshape effect, as it goes in or comes back at a start, takes each face part at its
     * stored level.
     */
    private void applyFaceParts() {
        // Inclusive: 90002 to 90014 are the 13 parts applyFacePart knows.
        for (long part = 90002; part <= 90014; part++) {
            applyFacePart(part);
        }
    }

    /**
     * A built-in face item sets its part of the reshape filter (slot 8) to the item's stored level;
     * false for an id that is no face part. The parts adjust the reshape effect of their group
     * (90001, bundled with the app), which goes in the chain if none is; at its first use it is
     * unpacked, then drawn from its folder.
     */
    private boolean applyFacePart(long id) {
        // The reshape is created here the first time any part is set.
        com.lemon.faceu.plugin.camera.misc.CameraParams reshape = selection.get(8);
        if (reshape == null) {
            reshape = new com.lemon.faceu.plugin.camera.misc.CameraParams();
            reshape.filterId = 90001;
            reshape.type = 4;
            EffectInfo group = AppContext.getInstance().getEffectStorage().getById(90001L);
            reshape.resPath = group == null ? null : group.getFolderPath();
            // It must be in selection before applyFaceParts runs. The nested calls then find it in
            // slot 8 and only set their own part instead of creating another reshape.
            selection.put(slotOf(kindOf(reshape)), reshape);
            applyFaceParts();
            // No folder yet: its dirPath stays null until FilterManager has loaded group 90001.
            if (reshape.resPath == null) {
                final com.lemon.faceu.plugin.camera.misc.CameraParams unpacked = reshape;
                FilterManager.getInstance().loadFilter(90001L, 0, new Runnable() {
                    @Override
                    public void run() {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                unpacked.dirPath = FilterManager.getInstance().getFilterData(90001L).resPath;
                                applySelection();
                            }
                        });
                    }
                });
            }
        }
        // The parts belong to the reshape now in slot 8, which may be a restored one whose id is
        // not 90001.
        TimeFormatter.DeformParams parts =
                FilterManager.getInstance().getDeformParams(reshape.filterId);
        // Read with the same key and 4 that the level view's listener saves with, so a level set
        // there comes back here.
        int level = FilterManager.getInstance().getStrengthManager().get(String.valueOf(id), 4);
        switch ((int) id) {
            case 90002:
                parts.cutFace = level;
                break;
            case 90003:
                parts.smallFace = level;
                break;
            case 90004:
                parts.eye = level;
                break;
            case 90005:
                parts.nose = level;
                break;
            case 90006:
                parts.chin = level;
                break;
            case 90007:
                parts.forehead = level;
                break;
            case 90008:
                parts.movNose = level;
                break;
            case 90009:
                parts.zoomMouth = level;
                break;
            case 90010:
                parts.mouthCorner = level;
                break;
            case 90011:
                parts.cornerEye = level;
                break;
            case 90012:
                parts.zoomCheekbone = level;
                break;
            case 90013:
                parts.zoomJawbone = level;
                break;
            case 90014:
                parts.movMouth = level;
                break;
            default:
                // A non-part id still leaves a new reshape in the chain when none was there, since
                // the reshape is made before this switch.
                return false;
        }
        Logger.i(TAG, "face part %d at level %d", id, level);
        return true;
    }

    @Override
    public void onLooksApplied(EffectInfo effectInfo, com.lemon.faceu.plugin.camera.misc.CameraParams cameraParams) {
        Logger.i(TAG, "look %d applied, res %s", cameraParams.effectId, cameraParams.resPath);
        // A look without resPath is not loaded; nothing is selected or saved for it.
        if (cameraParams.resPath != null) {
            // The strength slider acts on the filter of the kind chosen last.
            int subType = cameraParams.detailType >= 0 ? cameraParams.detailType : cameraParams.type;
            FilterManager.getInstance().getStrengthManager().setLastUpdate(subType);
            // Set before select, so the flush in saveSelection writes it with the rest.
            AppContext.getInstance().getAccount().getSettings().setString("user_style_select_id", String.valueOf(cameraParams.effectId));
            select(cameraParams);
        }
    }

    /** The preview's frame for the grid choice: 0 full screen, 1 3:4, 2 1:1, 3 circle (1:1). */
    private void applyPreviewLayout(int gridType) {
        // The photo takes the mask of the grid shown, the saved one after a restart.
        GridManager.getInstance().setGridType(gridType);
        int width = DeviceInfo.getScreenWidth();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cameraView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (gridType == 0) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.topMargin = 0;
        } else {
            // The width is the screen's: 1080 gives a 3:4 height of 1440 and a 1:1 or circle
            // height of 1080, placed 64dp below the top.
            params.height = gridType == 1 ? width * 4 / 3 : width;
            params.topMargin = DeviceInfo.dpToPx(64);
        }
        cameraView.setLayoutParams(params);
        // Only the label index is clamped to 0..3. The layout treats any value other than 0 and 1
        // as square.
        int[] labels = {R.string.str_grid_full, R.string.str_grid_3_4, R.string.str_grid_1_1, R.string.str_grid_circle};
        ((TextView) findViewById(R.id.tv_multi_grid)).setText(labels[Math.max(0, Math.min(gridType, 3))]);
        if (filterBar != null) {
            filterBar.setCameraRatio(gridType);
        }
    }

    private void updateCameraLabel() {
        ((TextView) findViewById(R.id.tv_switch_camera)).setText(frontCamera ? R.string.str_camera_front : R.string.str_camera_back);
    }

    /**
     * The face carousel over the shutter: one item per built-in face shape (each its own colour and
     * shape); choosing one selects it in the beauty panel, a tap on the centre takes a photo and a
     * long press records (when video is allowed).
     */
    private void initPickFace() {
        pickFaceView = (PickFaceView) findViewById(R.id.pick_face_view);
        faceItems = BeautyFilterFactory.getFaceFilters(this);
        int[] icons = new int[faceItems.size()];
        for (int i = 0; i < icons.length; i++) {
            // Bitmap art per face item (pick_face_<id>), as the carousel decodes its items.
            icons[i] = getResources().getIdentifier("pick_face_" + faceItems.get(i).getId(), "drawable", getPackageName());
        }
        // getIdentifier gives 0 for an item with no pick_face_ drawable, and that 0 goes into the
        // list as is.
        pickFaceView.setResIdList(icons);
        pickFaceView.setVideoAble(true);
        pickFaceView.setChooseFaceLsn(new PickFaceView.ChooseFaceListener() {
            @Override
            public void onFaceChosen(int index) {
                // Indexes outside the face list are ignored.
                if (index >= 0 && index < faceItems.size()) {
                    Logger.i(TAG, "face %d chosen", faceItems.get(index).getId());
                    beautyAdapter.selectFilterId(faceItems.get(index).getId());
                }
            }
        });
        pickFaceView.setGesActionLsn(new PickFaceView.GestureActionListener() {
            @Override
            public void onCenterTap() {
                shutterListener.onShutterClick();
            }

            @Override
            public void onLongPress() {
                shutterListener.onLongPressStart();
            }

            @Override
            public void onLongPressRelease() {
                shutterListener.onLongPressEnd();
            }

            @Override
            public void onTouchDown() {
            }

            @Override
            public void onTouchUp() {
            }
        });
    }

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener =
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // The camera takes the step's scale factor and keeps the zoom ratio itself.
                    zoom = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor()));
                    CameraViewHelper.Companion.setZoom(cameraView, detector.getScaleFactor());
                    // zoom only mirrors the ratio for the panel and is clamped to 1..4. At 3.5, a
                    // step of 1.5 shows 4 while the camera still gets 1.5.
                    settingPanelController.onZoomChanged(zoom);
                    return true;
                }
            };

    /** A tap focuses; a horizontal swipe goes to the previous (right) or next (left) look. */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // The camera takes the point in the preview and the preview's size.
            int[] at = new int[2];
            // The activity's events are in window coordinates, so the preview's offset in the
            // window is subtracted.
            cameraView.getLocationInWindow(at);
            CameraViewHelper.Companion.setFocusArea(cameraView,
                    new Point((int) event.getX() - at[0], (int) event.getY() - at[1]), cameraView.getWidth(), cameraView.getHeight());
            exposureController.show();
            styleFilterFragment.onScreenClicked();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // e1 can be null. A fling more vertical than horizontal is not a swipe; equal
            // distances count as horizontal.
            if (e1 == null || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
                return false;
            }
            // A rightward swipe goes to the previous look, a leftward one to the next.
            if (e2.getX() > e1.getX()) {
                styleFilterFragment.onSlideStart();
            } else {
                styleFilterFragment.onSlideEnd();
            }
            return true;
        }
    };

    private final SettingCallback settingCallback = new SettingCallback() {
        @Override
        public void onPreviewLayout(int index, int gridType) {
            // Called with the grid choice (index, type) rather than a size; saved as setting 159.
            AppContext.getInstance().getSettings().setInt(159, gridType);
            // Flushed at once so the choice is written now, not left pending with other settings.
            AppContext.getInstance().getSettings().flush();
            applyPreviewLayout(gridType);
        }

        @Override
        public void onSettingToggled(boolean showSetting) {
            if (showSetting) {
                EventReporter.reportSettingsClick();
                exposureController.hide();
            }
        }

        @Override
        public boolean hasSoftLight() {
            // The soft light (the white screen) exists only for the front camera.
            return frontCamera;
        }

        @Override
        public boolean hasFlash() {
            // Flash is offered only on the back camera of a device that has one.
            return !frontCamera && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }
    };

    /**
     * Each phase is 300 ms: white at 0, photo at 300, screen back at 600.
     */
    private static final int SOFT_LIGHT_MS = 300;

    /** The front soft light: a white screen at full brightness, or the page as it was. */
    private void setScreenLight(boolean on) {
        findViewById(R.id.view_soft_light).setVisibility(on ? View.VISIBLE : View.GONE);
        WindowManager.LayoutParams window = getWindow().getAttributes();
        window.screenBrightness = on ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(window);
    }

    /** The running camera's timings: the recorder is one per process, so its run outlives a page. */
    private static JSONObject cameraTimes = new JSONObject();

    /** Ends the camera run, reports its timings once, and starts the next run if asked. */
    private static void reportCameraTimes(boolean next) {
        // cameraTimes is static because CameraTimeRecorder is one per process, so a recreated page
        // continues the same run. It is swapped before restart so the recorder fills the new
        // object while the old one is reported; a run with nothing recorded is not reported.
        JSONObject lastTimes = cameraTimes;
        cameraTimes = new JSONObject();
        if (next) {
            CameraTimeRecorder.getInstance().restart(cameraTimes);
        } else {
            CameraTimeRecorder.getInstance().stop();
        }
        if (lastTimes.length() > 0) {
            EventReporter.reportJsonEvent("camera_time_record", lastTimes, EventChannel.TOUTIAO);
        }
    }

    /** The camera's flash (the back torch) as the light switch shows it. */
    private void applyLight() {
        CameraViewHelper.Companion.setFlashEnabled(cameraView, ((SwitchLightLayout) findViewById(R.id.switch_light_layout))
                .getCurStatusMode() == SwitchLightLayout.LightMode.FLASH_LIGHT_ON);
    }

    private void openCamera() {
        // 720x1280 at 30 fps for either camera.
        CameraParams params = new CameraParams(frontCamera, 720, 1280, 30, false, false);
        CameraViewHelper.Companion.openCamera(cameraView, params, new CameraController.CaptureListener() {
            @Override
            public void onCaptured(CaptureResult result) {
                // The stats learn the camera that opened.
                FpsReporter.getInstance().setFrontCamera(result.frontFacing);
                // This runs on the camera's thread; the page's views and selection are the main thread's.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The page may be destroyed before the post runs, and its views with it.
                        if (isDestroyed()) {
                            return;
                        }
                        reportCameraTimes(true);
                        // Its frames begin once the last run is ended, so they are timed in this run.
                        CameraViewHelper.Companion.startCamera(cameraView);
                        // The reopened camera takes the light chosen (the back torch).
                        applyLight();
                        settingPanelController.onRefresh();
                        // Runs on every open. Slots already filled keep their filters, so
                        // reopening for a camera switch or a resume adds nothing twice.
                        loadSavedSelection();
                        // Draws what is already selected. Filters still loading are drawn later
                        // from their own callbacks.
                        applySelection();
                    }
                });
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
                    // Any mode but soft light takes the photo at once; the back torch was already
                    // applied by applyLight.
                    if (((SwitchLightLayout) findViewById(R.id.switch_light_layout)).getCurStatusMode()
                            != SwitchLightLayout.LightMode.SOFT_LIGHT_ON) {
                        takePicture();
                        return;
                    }
                    // Front soft light: the white screen at full brightness lights the face; the
                    // photo is taken once the preview shows it, then the screen goes back.
                    setScreenLight(true);
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            takePicture();
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setScreenLight(false);
                                }
                            }, SOFT_LIGHT_MS);
                        }
                    }, SOFT_LIGHT_MS);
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
            // The direction is kept from the start of recording, not its end, for the decorate
            // page.
            recordDirection = orientation.getDirection();
            // Stays false when startRecord fails, so stopRecord then does nothing.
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
        // Both onPause and the end of a hold call this; the flag makes the second call a no-op.
        if (!recording) {
            return;
        }
        recording = false;
        final String path = recorderController.stopRecord(cameraView, null);
        // A path with the recorder already stopped is the MediaCodec case; otherwise
        // onRecordFinished brings the file.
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
            // Posted so the fragment transaction happens on the main thread, whichever thread
            // calls this.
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
            // Cleared so a later stopRecord does not stop a failed recording.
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
        // A null path, or one that is not a file, opens nothing.
        if (path == null || !new File(path).isFile()) {
            Logger.e(TAG, "no recorded video at %s", path);
            return;
        }
        Bundle args = new Bundle();
        args.putString("video_path", path);
        // The same grid choice (setting 159) that the preview uses.
        args.putInt("grid_id", AppContext.getInstance().getSettings().getInt(159, 1));
        args.putBoolean("is_Gif", false);
        args.putBoolean("is_watermark_already_add", true);
        args.putBoolean("is_mix_audio", false);
        args.putInt("record_intro_from", 0);
        // Direction d in quarter turns gives a turn of (4 - d) % 4 quarter turns: 0 gives 0°, 1
        // gives 270°, 3 gives 90°.
        args.putInt("phoneDirection", recordDirection);
        // The clockwise turn that stands the video upright.
        args.putInt("phoneOrigDegress", (4 - recordDirection) % 4 * 90);
        overlayFragment.startFragmentForResult(REQ_VIDEO_DECORATE, new VideoDecorateFragment(), args);
    }

    /**
     * Only REQ_APP_UPGRADE is acted on in onRequestResult.
     */
    private static final int REQ_VIDEO_DECORATE = 109;
    private static final int REQ_APP_UPGRADE = 108;

    /** The fragment layer over the camera (upgrade prompt, decorate page) and the looks panel. */
    private void initFragments() {
        // After a recreate the fragment manager has brought both back, the looks panel as it was left.
        overlayFragment = (CameraOverlayFragment) getSupportFragmentManager().findFragmentByTag("camera_overlay");
        styleFilterFragment = (StyleFilterFragment) getSupportFragmentManager().findFragmentByTag("style_filter");
        // Both fragments are created or restored together, so the overlay's presence stands for
        // both.
        if (overlayFragment == null) {
            overlayFragment = new CameraOverlayFragment();
            styleFilterFragment = new StyleFilterFragment();
            // commitNow, so both fragments exist before toggleStylePanel and the upgrade
            // controller use them.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_camera_overlay, overlayFragment, "camera_overlay")
                    .add(R.id.fl_style_filter_container, styleFilterFragment, "style_filter")
                    .hide(styleFilterFragment)
                    .commitNow();
        }
        // The looks panel stays on Back: onBackPressed hides it.
        styleFilterFragment.setFinishOnBack(false);
        // A panel restored as visible needs its container, button and carousel set to match.
        if (!styleFilterFragment.isHidden()) {
            toggleStylePanel(true);
        }
        upgradeController = new AppUpgradeController(overlayFragment, new AppUpgradeController.UpgradeCallback() {
            @Override
            public boolean isForeground() {
                // Foreground means the app is in front and this page is resumed.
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
                        // The beauty panel closes first, so the two panels are never open
                        // together.
                        setBeautyPanelVisible(false);
                        toggleStylePanel(styleFilterFragment.isHidden());
                    }
                });
    }

    private void toggleStylePanel(boolean show) {
        View container = findViewById(R.id.fl_style_filter_container);
        container.setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_camera_filter).setSelected(show);
        // The looks panel takes the bottom of the page, where the face carousel sits.
        findViewById(R.id.pick_face_view).setVisibility(show ? View.GONE : View.VISIBLE);
        if (show) {
            getSupportFragmentManager().beginTransaction().show(styleFilterFragment).commitNow();
        } else {
            // onPageLeave comes before the hide, while the panel is still shown.
            styleFilterFragment.onPageLeave();
            getSupportFragmentManager().beginTransaction().hide(styleFilterFragment).commitNow();
        }
    }

    /** The beauty panel: the built-in face items (panel 1) and makeups (panel 2). */
    private void initBeautyPanel() {
        beautyPanel = new BeautyPanelLayout(this);
        ((FrameLayout) findViewById(R.id.fl_beauty_panel)).addView(beautyPanel);
        filterBar = (FilterBarView) findViewById(R.id.rv_filter_bar);
        filterBar.setOnTabSelectListener(new FilterBarView.OnTabSelectListener() {
            @Override
            public void onTabSelected(int position) {
                beautyPanel.setPanelType(position);
                // A new tab hides the level view until a face item is picked again.
                faceLevelView.setVisibility(View.GONE);
            }
        });
        faceLevelView = (FilterLevelView) findViewById(R.id.face_level_view);
        faceLevelView.setOnLevelChangeListener(new FilterLevelView.OnLevelChangeListener() {
            @Override
            public void onLevelChanged(int level, boolean fromUser) {
                // The tapped face part's level: kept by its id, set in the reshape's parts and drawn.
                FilterManager.getInstance().getStrengthManager().saveStrength(String.valueOf(facePart), 4, level);
                applyFacePart(facePart);
                PiFilter reshape = FilterManager.getInstance().getDeformFilter();
                if (reshape != null) {
                    // The live deform filter, when there is one, is updated directly as well.
                    reshape.setLabelPercentage((int) facePart, level);
                }
            }
        });
        beautyAdapter = new DualFilterAdapter(this, beautyListener);
        // Panel 1 holds the face items and panel 2 the makeups; these numbers come back to
        // onFilterSelected as panelType.
        setBeautyContent(1L, BeautyFilterFactory.getFaceFilters(this));
        setBeautyContent(2L, BeautyFilterFactory.getMakeupFilters(this));
        beautyPanel.setAdapter(beautyAdapter);
        beautyPanel.setPanelType(0);
        ((EffectsButton) findViewById(R.id.btn_camera_beauty)).setOnClickEffectButtonListener(
                new EffectsButton.OnClickEffectButtonListener() {
                    @Override
                    public void onClickEffectButton() {
                        if (!styleFilterFragment.isHidden()) {
                            toggleStylePanel(false);
                        }
                        setBeautyPanelVisible(findViewById(R.id.ll_beauty_panel).getVisibility() != View.VISIBLE);
                    }
                });
    }

    private void setBeautyPanelVisible(boolean show) {
        findViewById(R.id.ll_beauty_panel).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_camera_beauty).setSelected(show);
    }

    private void setBeautyContent(long panelType, List<EffectInfo> filters) {
        StyleGroup group = new StyleGroup();
        group.groupId = panelType;
        group.setEffects(filters);
        List<GroupItem> items = new ArrayList<>();
        for (EffectInfo info : filters) {
            items.add(new FilterItem(info));
        }
        beautyAdapter.setFilterContent(UrlConfig.effectResourcePrefix, panelType, group, new HashMap<Long, Long>(), new HashMap<Long, Long>());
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
            // Loaded filters arrive with cameraParams. A built-in face item arrives without them
            // and sets its part of the reshape.
            if (cameraParams != null) {
                EventReporter.reportEffectParams(cameraParams);
                select(cameraParams);
                if (cameraParams.category == 3) {
                    // A colour filter picked here replaces the look.
                    EventBus.getInstance().post(new FilterSelectEvent(true));
                }
            } else if (panelType == 1L && info != null && applyFacePart(info.getId())) {
                // The level view acts on this part.
                facePart = info.getId();
                faceLevelView.setFaceModelLevel(FilterManager.getInstance().getStrengthManager().get(String.valueOf(facePart), 4));
                faceLevelView.setVisibility(View.VISIBLE);
                applySelection();
                // The reshape may have just entered slot 8, so the selection is saved with it.
                saveSelection();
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

    /**
     * A photo: the camera's full-size picture when high-quality capture is on (its time is
     * reported to HqCaptureHelper), otherwise the drawn chain's frame from the GL capture.
     */
    private void takePicture() {
        // Read on every shot, not kept.
        final boolean hq = cameraView.getFuCameraCore().getCaptureOptions().isHqCaptureEnabled();
        final long start = System.currentTimeMillis();
        final PictureCapture.BitmapCallback callback = new PictureCapture.BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                if (hq) {
                    HqCaptureHelper.onCaptureResult(true, System.currentTimeMillis() - start,
                            CameraViewHelper.Companion.getCameraController(cameraView));
                }
                // Named by the save time in ms, under imageDir.
                File file = new File(AppConfig.imageDir, "IMG_" + System.currentTimeMillis() + ".jpg");
                file.getParentFile().mkdirs();
                if (BitmapUtil.saveBitmap(bitmap, file, Bitmap.CompressFormat.JPEG)) {
                    CameraConfigApplier.CameraConfig config = new CameraConfigApplier.CameraConfig();
                    config.frontCamera = frontCamera;
                    config.outputPath = file.getPath();
                    // Front-camera photos are marked for mirroring; back-camera ones are not.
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
                if (hq) {
                    HqCaptureHelper.onCaptureResult(false, System.currentTimeMillis() - start,
                            CameraViewHelper.Companion.getCameraController(cameraView));
                }
            }
        };
        if (hq) {
            cameraView.getFuCameraCore().takePicture(callback);
        } else if (!cameraView.getFuCameraCore().isSurfaceReady()) {
            // No GL surface: the chain can't draw the capture.
            DecorateManager.getInstance().onInitFailed();
            // hq is false on this branch, so onFailed only logs.
            callback.onFailed();
        } else {
            CameraViewHelper.Companion.setCaptionAction(cameraView, new CaptureAction(0,
                    new GlRenderer.ResultCallback() {
                @Override
                public void onResult(com.lm.fucamera.display.CaptureResult result) {
                    // Given on the GL thread before the chain draws into the result's frame buffer;
                    // DecorateManager reads it back (with the grid's mask) on a worker thread.
                    DecorateManager.getInstance().prepare(result);
                    DecorateManager.getInstance().startLoadContent();
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // onBitmap and the file save run on this worker thread, off both the
                            // GL and the main thread.
                            callback.onBitmap(DecorateManager.getInstance().getTakePictureBitmap());
                            // The preview shows the captured frame until this.
                            cameraView.getFuCameraCore().resetRenderState();
                        }
                    }, "save picture");
                }
            }));
        }
    }

    /** The H5 entrance button: a tap opens the current entrance's page and reports it. */
    private void initH5Entrance() {
        EventBus.getInstance().register("H5EntranceDataOkEvent", h5EntranceListener);
        findViewById(R.id.iv_h5_entrance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                H5EntranceController entrance = H5EntranceController.getInstance();
                entrance.reportEvent("click_h5_option");
                startActivity(new Intent(MainActivity.this, WebJSActivity.class)
                        .putExtra("web_js_activity_arg_page_url", entrance.getCurrentJumpUrl()));
            }
        });
    }

    /**
     * Shows the current entrance's image on the button when there are entries; next moves on to
     * the next entrance first (each time the page shows).
     */
    private void showH5Entrance(boolean next) {
        H5EntranceController entrance = H5EntranceController.getInstance();
        ImageView button = (ImageView) findViewById(R.id.iv_h5_entrance);
        // With no entries the button hides and the current entrance does not move.
        if (!entrance.hasEntries()) {
            button.setVisibility(View.GONE);
            return;
        }
        if (next) {
            // Moved before loading, so each resume shows the next entrance.
            entrance.onShowNext();
        }
        Glide.with(this).load(entrance.getCurrentImageUrl()).into(button);
        button.setVisibility(View.VISIBLE);
    }

    /** The entrances were (re)loaded: the controller applies them on the main thread, then they show. */
    private final EventListener h5EntranceListener = new EventListener() {
        @Override
        public boolean onEvent(Event event) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isDestroyed()) {
                        // false: the list changed but the page was not shown again, so the current
                        // entrance stays.
                        showH5Entrance(false);
                    }
                }
            });
            return false;
        }
    };

    /** A catalogue update: the looks panel reads its groups again, the makeups panel their levels. */
    private final EventListener effectUpdateListener = new EventListener() {
        @Override
        public boolean onEvent(Event event) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    styleFilterFragment.reloadStyleGroups();
                    for (EffectInfo makeup : BeautyFilterFactory.getMakeupFilters(MainActivity.this)) {
                        beautyAdapter.updateLevel(2L, AppContext.getInstance().getEffectStorage().getById(makeup.getId()), true);
                    }
                }
            });
            return false;
        }
    };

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
        // cameraView resumes before openCamera, which opens the camera into it.
        cameraView.onResume();
        openCamera();
        settingPanelController.onResume();
        // Set before showPendingUpgrade, whose callbacks check resumed.
        resumed = true;
        upgradeController.showPendingUpgrade();
        showH5Entrance(true);
    }

    @Override
    protected void onPause() {
        // Cleared first, so upgrade callbacks during the rest of the pause see the page as away.
        resumed = false;
        // The recording stops before the preview and the view pause, while the camera core still
        // runs its queue.
        stopRecord();
        recorderController.onPause();
        settingPanelController.onPause();
        // The camera is let go while the page is away; onResume opens it again.
        CameraViewHelper.Companion.setPreviewEnabled(cameraView, false);
        cameraView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister("HideSettingContentEvent", hideSettingListener);
        EventBus.getInstance().unregister("EffectUpdateSuccessEvent", effectUpdateListener);
        EventBus.getInstance().unregister("H5EntranceDataOkEvent", h5EntranceListener);
        upgradeController.release();
        // Ends the timing run and reports it; no next run is started.
        reportCameraTimes(false);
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
        // Back closes, in order, the settings, the looks panel and the beauty panel; only then the
        // page.
        if (settingPanelController.onBackPressed()) {
            return;
        }
        if (!styleFilterFragment.isHidden()) {
            toggleStylePanel(false);
            return;
        }
        if (findViewById(R.id.ll_beauty_panel).getVisibility() == View.VISIBLE) {
            setBeautyPanelVisible(false);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While settings panel 2 shows, a touch down outside its content and its button goes to
        // the controller first. When the controller takes it, nothing else sees the touch.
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
        // On the preview: two fingers zoom, a tap focuses there and shows the exposure bar, a
        // horizontal swipe changes the look.
        scaleDetector.onTouchEvent(event);
        // The scale detector sees every event. Taps and swipes are ignored mid-pinch, so a pinch
        // does not also focus or change the look.
        if (!scaleDetector.isInProgress() && gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return scaleDetector.isInProgress() || super.onTouchEvent(event);
    }

    /**
     * Both sides use screen coordinates, matching the raw event position. A null or hidden view
     * never contains the touch.
     */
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
