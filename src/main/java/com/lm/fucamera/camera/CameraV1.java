package com.lm.fucamera.camera;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.WindowManager;

import com.lm.camerabase.camera.CameraInfoRecorder;
import com.lm.camerabase.camera.CameraSize;
import com.lm.camerabase.base.FeatureFlags;
import com.lm.camerabase.config.AppContext;
import com.lm.camerabase.stats.StatsEvent;
import com.lm.camerabase.stats.StatsRecorder;
import com.lm.camerabase.utils.ErrorReporter;
import com.lm.camerabase.utils.Logger;
import com.lm.fucamera.device.DeviceFeatures;
import com.lm.fucamera.controller.CaptureResult;
import com.lm.fucamera.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton wrapper around the android.hardware.Camera API. Public calls post messages to one
 * dedicated handler thread, so open, preview, focus and capture run there one at a time. Fields
 * read from other threads are guarded by lock or state is volatile.
 */
public class CameraV1 implements CameraDevice {

    private int cameraId = -1;  //相机 ID
    private CameraConfig config; //相机的各种配置项
    private Camera camera;      //相机类
    private List<Integer> zoomRatios = null; //可用的缩放比列表
    private float zoomValue = 100.0f;       //当前缩放比
    private boolean frontFacing; // 是否前摄
    private boolean mirrored;    // 预览/拍照是否镜像
    private int flashMode = 0;   // 0 : off; 1 : auto; 2 : auto（对焦时开启常亮）
    private int displayRotation = 0;    //显示的旋转角度
    private Point previewSize;
    private Point pictureSize;
    /**
     * Volatile because it is written on the handler thread and may be read from callers' threads.
     */
    private volatile CameraState state = CameraState.UNOPEN;
    private final Object lock = new Object();   // 该锁为同步锁
    private Handler handler;
    private AutoFocusListener focusListener;   //自动对焦监听类
    private boolean torchSupported = false;    //相机支持的闪光灯模式是否包括"torch"
    private boolean meteringSupported = false;   //相机支持的测光区域数是否大于0
    /**
     * Set once callback buffers have been queued on the current camera, so a restarted preview
     * doesn't add them again. Cleared in releaseCamera, so a new camera gets a fresh set.
     */
    private AtomicBoolean bufferReady = new AtomicBoolean(false); //相机预览帧缓冲区是否准备好
    private Camera.PreviewCallback previewCallback;  //预览回调
    private long previewStartTime;              //开始预览的系统时间，单位 ms
    private boolean zslEnabled = false;         //是否开启零延时拍照（zsl / zsd）
    /**
     * Milliseconds. Overwritten from "zsl-burst-led-on-period" when zsl is on, and set to 0 when
     * that read fails, which makes getZslPhase return 0.
     */
    private long zslPeriod = 300;               // zsl 周期
    private FrameCallback errorListener; //camera错误回调
    private boolean openRequested;

    /**
     * Private so the only instance is InstanceHolder.INSTANCE. The uncaught-exception handler only
     * logs, so a throw inside a handler callback ends the camera thread without crashing the app.
     */
    private CameraV1() {
        HandlerThread dispatchThread = new HandlerThread("camera_v1") {
            @Override
            public void run() {
                setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        Logger.e("CameraV1", "uncaughtException t: " + t, e);
                    }
                });
                super.run();
            }
        };
        dispatchThread.start();
        handler = new CameraHandler(dispatchThread.getLooper());
    }

    public static CameraV1 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Runs on the handler thread. args is {CameraConfig, OpenCallback}, built in open. Any camera
     * already held is released first, so only one Camera is ever open here. The callback is also
     * invoked on this thread.
     */
    private void handleOpenCamera(Object obj) {
        StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(5));
        Object[] args = (Object[]) obj;
        CameraConfig cameraConfig = (CameraConfig) args[0];
        OpenCallback callback = (OpenCallback) args[1];
        releaseCamera();
        Camera openedCamera = initCamera(cameraConfig);
        OpenResult result;
        if (openedCamera != null) {
            state = CameraState.OPENED;
            result = OpenResult.SUCCESS;
            config = cameraConfig;
            Logger.i("CameraV1", "open camera sucess :" + openedCamera.toString());
        } else {
            // 权限检查返回 0 表示未授权
            if (checkCameraPermission() == 0) {
                result = OpenResult.ERROR_PERMISSION_DENIED;
            } else {
                result = OpenResult.ERROR_UNKNOWN;
            }
            state = CameraState.UNOPEN;
            Logger.i("CameraV1", "open camera fail code = %d ", result.ordinal());
            StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(7));
        }
        int resultCode = result.ordinal();
        boolean opened = state == CameraState.OPENED;
        Logger.i("CameraV1", "notify open camera rst = %d ", resultCode);
        StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(8));
        if (callback != null) {
            if (opened) {
                callback.onOpened(this, getCaptureResult());
            } else {
                callback.onOpenError();
            }
        }
        StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(9));
        StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(6));
    }

    public void setErrorListener(CameraDevice.FrameCallback errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * 初始化打开相机
     */
    @Override
    public void open(CameraConfig config, final OpenCallback callback) {
        StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(4));
        openRequested = true;
        Logger.i("CameraV1", "send msg to do open");
        handler.removeCallbacksAndMessages(null);
        handler.obtainMessage(MSG_OPEN_CAMERA, new Object[]{config, callback}).sendToTarget();
    }

    /**
     * 检查相机权限，并上报打开失败的信息
     */
    private int checkCameraPermission() {
        int permissionState = PermissionUtil.checkPermission(AppContext.getContext(), Manifest.permission.CAMERA);
        String errorDes = "open camera failed! and permission=" + (permissionState == 0 ? "PERMISSION_DENIED" : "PERMISSION_GRANTED");

        errorDes += " dpm camera enabled = " + DevicePolicy.isCameraAllowed(AppContext.getContext());
        Logger.e("CameraV1", errorDes);
        ErrorReporter.report(new Exception(errorDes));
        return permissionState;
    }

    /**
     * 缩放相机
     *
     * @param scaleFactor 缩放比例
     */
    @Override
    public void setZoom(float scaleFactor) {
        if (null == zoomRatios || null == camera) {
            return;
        }
        zoomValue *= scaleFactor;
        try {
            if (zoomValue < zoomRatios.get(0)) {
                zoomValue = zoomRatios.get(0);
            }
            if (zoomValue > zoomRatios.get(zoomRatios.size() - 1)) {
                zoomValue = zoomRatios.get(zoomRatios.size() - 1);
            }

            Camera.Parameters params = camera.getParameters();
            if (null != params) {
                int index = findZoomIndex((int) zoomValue);
                if (params.getZoom() != index) {
                    params.setZoom(index);
                    camera.setParameters(params);
                }
            } else {
                Logger.e("CameraV1", "setZoom failed for getParameters null");
            }
        } catch (Exception e) {
            Logger.e("CameraV1", "setZoom failed, " + e.getMessage());
        }
    }

    /**
     * 设置白平衡
     *
     * @param lock
     * @param whiteBalance
     */
    public void setWhiteBalance(boolean lock, String whiteBalance) {
        if (TextUtils.isEmpty(whiteBalance) || null == camera) {
            return;
        }
        try {
            Camera.Parameters params = camera.getParameters();
            if (null == params) {
                Logger.e("CameraV1", "params == null cause setWhiteBalance failed");
                return;
            }

            List<String> supportedWhiteBalanceList = params.getSupportedWhiteBalance();
            if (null == supportedWhiteBalanceList || !supportedWhiteBalanceList.contains(whiteBalance) || !params.isAutoWhiteBalanceLockSupported()) {
                Logger.e("CameraV1", "input white balance value [" + whiteBalance + "] setting is not supported");
                return;
            }

            params.setWhiteBalance(whiteBalance);
            camera.setParameters(params);
        } catch (Exception e) {
            Logger.e("CameraV1", "setWhiteBalance failed, " + e.getMessage());
        }
    }

    /**
     * 设置相机参数
     */
    @Override
    public void setParameter(String key, Object value) {
        handler.obtainMessage(MSG_SET_PARAMETERS, new Object[]{key, value}).sendToTarget();
    }


    /**
     * Accepts either {key, value} or a Map. The key "fu_camera_picture_size" is routed to
     * applyPictureSize, and its value must parse as an int. Every other value is stored with
     * String.valueOf. The Map form commits all entries in a single setParameters call. Errors are
     * reported, not thrown.
     */
    private void handleSetParameter(Object params) {
        if (params instanceof Object[]) {
            Object[] objectArray = (Object[]) params;
            try {
                Logger.i("CameraV1", "handleSetParameter: " + Arrays.toString(objectArray));
                if (null != camera) {
                    String key = (String) objectArray[0];
                    //拍照尺寸单独处理
                    if (key.equals("fu_camera_picture_size")) {
                        //设置图片尺寸
                        applyPictureSize(Integer.parseInt(String.valueOf(objectArray[1])));
                    } else {
                        Camera.Parameters cameraParameters = camera.getParameters();
                        cameraParameters.set(key, String.valueOf(objectArray[1]));
                        camera.setParameters(cameraParameters);
                    }
                }
            } catch (Exception e) {
                ErrorReporter.e("CameraV1", "handleSetParameter error, " + params, e);
            }
        } else if (params instanceof Map) {
            try {
                Logger.i("CameraV1", "handleSetParameter: " + params);
                Map<String, Object> inputParameters = (Map<String, Object>) params;
                if (null != camera) {
                    Camera.Parameters cameraParameters = camera.getParameters();

                    Set<Map.Entry<String, Object>> entrySet = inputParameters.entrySet();
                    for (Map.Entry<String, Object> item : entrySet) {
                        cameraParameters.set(item.getKey(), String.valueOf(item.getValue()));
                    }

                    camera.setParameters(cameraParameters);
                }
            } catch (Exception e) {
                ErrorReporter.e("CameraV1", "handleSetParameters error, " + params, e);
            }
        }
    }

    /**
     * 获取相机参数
     */
    @Override
    public Object getParameter(String key) {
        if (null != key && null != camera) {
            Camera.Parameters parameters = camera.getParameters();
            return parameters.get(key);
        }
        return null;
    }

    public CameraConfig getConfig() {
        return config;
    }


    // 查找最接近 ratio 的缩放比的下标
    private int findZoomIndex(int ratio) {
        int left = 0;
        int right = zoomRatios.size() - 1;

        while (right - left > 1) {
            int center = (left + right) / 2;

            if (ratio > zoomRatios.get(center)) {
                left = center;
            } else {
                right = center;
            }
        }
        return Math.abs(ratio - zoomRatios.get(left)) > Math.abs(ratio - zoomRatios.get(right)) ? right : left;
    }

    /**
     * 尝试打开相机，包括降级处理
     */
    private Pair<Camera, Boolean> openCameraWithFallback(CameraConfig config) {
        boolean useFrontFace = config.isEnabled();
        Logger.i("CameraV1", "useFrontFace: " + useFrontFace + ", tid: " + Thread.currentThread().getId());

        Camera camera = openCameraById(config);
        if (camera == null) {
            try {
                camera = Camera.open();
                cameraId = config.getBackCameraId();
                useFrontFace = false;
            } catch (Exception e) {
                Logger.e("CameraV1", "openCameraFailed, " + e.getMessage());
                ErrorReporter.e("CameraV1", "openCameraFailed", e);
            }
        }

        if (camera != null && PermissionUtil.probeCamera(camera) == 0) {
            return null;
        }
        CameraInfoRecorder.getInstance().applyCameraFacing(camera, useFrontFace);
        return new Pair<>(camera, useFrontFace);
    }

    /**
     * Makes up to two attempts with the same id, chosen by config.isEnabled(). Returns null if
     * both throw.
     */
    private Camera openCameraById(CameraConfig config) {
        Camera c = null;
        for (int i = 0; i < 2; i++) {
            try {
                if (config.isEnabled()) {
                    cameraId = config.getFrontCameraId();
                } else {
                    cameraId = config.getBackCameraId();
                }
                c = Camera.open(cameraId);

                CameraInfoRecorder.getInstance().applyCameraFacing(c, config.isEnabled());
                break;
            } catch (Exception e) {
                Logger.e("CameraV1", "openCamera by high api level failed, " + e.getMessage());
                ErrorReporter.e("CameraV1", "openCamera by high api level failed", e);
            }
        }
        return c;
    }

    /**
     * Always NV21. allocatePreviewBuffers sizes its buffers for this format, so the two must
     * change together.
     */
    private void configurePreviewFormat(Camera camera, Camera.Parameters parameters) {
        int pixelFormat = ImageFormat.NV21;
        parameters.setPreviewFormat(pixelFormat);
        CameraInfoRecorder.getInstance().recordPreviewFormat(pixelFormat);
        CameraInfoRecorder.getInstance().applyPreviewFormat(camera, pixelFormat);
    }

    /**
     * Removes only pending MSG_AUTO_FOCUS messages, so a burst of calls results in one focus
     * request. The array layout must match the unpacking in CameraHandler.
     */
    @Override
    public void setMeteringArea(Point point, int width, int height) {
        // 连续请求时只保留最后一次
        handler.removeMessages(MSG_AUTO_FOCUS);

        Object[] objectArray = new Object[]{point.x, point.y, width, height,
                /*flash*/false, /*focus*/true, /*metering*/true};
        handler.obtainMessage(MSG_AUTO_FOCUS, objectArray).sendToTarget();
    }

    @Override
    public void setFocusArea(Point point, int width, int height) {
        Object[] objectArray = new Object[]{point.x, point.y, width, height,
                /*flash*/false, /*focus*/true, /*metering*/false};
        handler.obtainMessage(MSG_AUTO_FOCUS, objectArray).sendToTarget();
    }


    public void startFaceDetection() {
        if (camera != null) {
            camera.startFaceDetection();
        }
    }

    public void stopFaceDetection() {
        if (camera != null) {
            camera.stopFaceDetection();
        }
    }

    // 根据触点计算对焦/测光区域，并启动自动对焦
    private void handleFocus(float x, float y, int displayWidth, int displayHeight, boolean flash, boolean focus, boolean metering) {
        if (!isOpened() || null == focusListener) {
            Logger.e("CameraV1", "camera not initialized");
            return;
        }

        // Focus requests are ignored while an autofocus runs; open and its end set openRequested.
        if (!openRequested) {
            Logger.d("CameraV1", "autofocusing...");
            return;
        }

        Rect focusRect = applyRotationAndScale(x, y, displayRotation, displayWidth, displayHeight, 1.0f, frontFacing);

        Camera.Parameters parameters;

        try {
            parameters = camera.getParameters();
            if (null == parameters) {
                return;
            }
        } catch (Exception e) {
            Logger.e("CameraV1", "camera getParameters exception %s", e.getMessage());
            return;
        }

        List<Camera.Area> areaList = null;
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            if (parameters.getMaxNumFocusAreas() > 0) {
//                创建新的区域，并且设置权重为1000
                areaList = new ArrayList<>();
                areaList.add(new Camera.Area(focusRect, 1000));
                if (focus) {
                    parameters.setFocusAreas(areaList);
                }
            }
            if (2 == flashMode && flash) {

                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
        } else {
            Logger.e("CameraV1", "camera don't support auto focus");
        }


        if (parameters.getMaxNumMeteringAreas() > 0 && metering) {
            if (areaList == null) {
                areaList = new ArrayList<Camera.Area>();
                areaList.add(new Camera.Area(focusRect, 1000));
            }
//            设置测光区域
            parameters.setMeteringAreas(areaList);
        } else {
            Logger.e("CameraV1", "camera don't support metering");
        }

        // setParameters and autoFocus run under lock so releaseCamera can't null the camera
        // between the check and the calls.
        try {
            synchronized (lock) {
                if (null != camera) {
                    camera.setParameters(parameters);
                    openRequested = false;
                    camera.autoFocus(focusListener);
                }
            }
            Logger.i("CameraV1", "start autoFocus");
        } catch (Exception e) {
            Logger.e("CameraV1", "autofocus failed, " + e.getMessage());
            openRequested = true;
        }
    }

    /**
     * Maps a display touch point to a camera-area rect. The mapping reduces to
     * x/displayWidth*2000-1000. Example: on a 1080x1920 display with rotation 90 and no mirror, a
     * tap at (810,960) gives (500,0). The swap then gives (0,-500), and the rect is 168 wide
     * (1080/1920*300) and 300 high. Unknown rotations map to the centre.
     */
    private Rect applyRotationAndScale(float x, float y, int rotationDegree, int displayWidth, int displayHeight, float areaRatio, boolean mirror) {
        final int WIDTH_FACTOR = 1000;
        final int HEIGHT_FACTOR = 1000;

        int areaSize = Float.valueOf(300 * areaRatio).intValue();
        int previewWidth = 270 == rotationDegree || 90 == rotationDegree ? previewSize.y : previewSize.x;
        int previewHeight = 270 == rotationDegree || 90 == rotationDegree ? previewSize.x : previewSize.y;
        int mappedX = (int) (1.0f * previewWidth / displayWidth * x / previewWidth * 2 * WIDTH_FACTOR - WIDTH_FACTOR);
        int mappedY = (int) (1.0f * previewHeight / displayHeight * y / previewHeight * 2 * HEIGHT_FACTOR - HEIGHT_FACTOR);

//        根据图片的方向，将坐标转换为 width_factor，height_factor 为基准的坐标系统
        if (mirror) {
            switch (rotationDegree) {
                case 0:
                    mappedX = -mappedX;
                    break;
                case 90:
                    int temp = mappedX;
                    mappedX = mappedY;
                    mappedY = temp;
                    break;
                case 180:
                    mappedY = -mappedY;
                    break;
                case 270:
                    mappedX = -mappedX;
                    mappedY = -mappedY;
                    temp = mappedX;
                    mappedX = mappedY;
                    mappedY = temp;
                    break;
                default:
                    mappedX = 0;
                    mappedY = 0;
                    break;
            }
        } else {
            switch (rotationDegree) {
                case 0:
                    break;
                case 90:
                    int temp = mappedX;
                    mappedX = mappedY;
                    mappedY = -temp;
                    break;
                case 180:
                    mappedX = -mappedX;
                    mappedY = -mappedY;
                    break;
                case 270:
                    temp = mappedX;
                    mappedX = -mappedY;
                    mappedY = -temp;
                    break;
                default:
                    mappedX = 0;
                    mappedY = 0;
                    break;
            }
        }


        int focusRectWidth;
        int focusRectHeight;

        if (270 == rotationDegree || 90 == rotationDegree) {
            focusRectWidth = (int) (1.0f * displayWidth / displayHeight * areaSize);
            focusRectHeight = areaSize;
        } else {
            focusRectWidth = areaSize;
            focusRectHeight = (int) (1.0f * displayHeight / displayWidth * areaSize);
        }
        // 将中心坐标转换为左上角坐标，并限制在 [-1000, 1000] 内
        int left = clamp(mappedX - focusRectWidth / 2, -WIDTH_FACTOR, WIDTH_FACTOR);
        int right = clamp(left + focusRectWidth, -WIDTH_FACTOR, WIDTH_FACTOR);
        int top = clamp(mappedY - focusRectHeight / 2, -HEIGHT_FACTOR, HEIGHT_FACTOR);
        int bottom = clamp(top + focusRectHeight, -HEIGHT_FACTOR, HEIGHT_FACTOR);
        return new Rect(left, top, right, bottom);
    }

    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    @Override
    public boolean isPreviewing() {
        return state == CameraState.PREVIEW;
    }

    @Override
    public boolean isOpened() {
        synchronized (lock) {
            return camera != null;
        }
    }

    /**
     * 自动开启/关闭闪光灯功能
     *
     * @param enable
     */
    public void applyAutoFlash(boolean enable) {
        if (camera == null) {
            return;
        }
        Logger.i("CameraV1", "switch auto flash: " + enable);
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (null == parameters) {
                Logger.i("CameraV1", "can't set flash mode for getParameters null ");
                return;
            }

            if (enable) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                        && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    flashMode = 1;
                } else {
                    // 仅记录模式，对焦时再开启常亮
                    flashMode = 2;
                }
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashMode = 0;
            }
            Logger.d("CameraV1", "flash mode: " + parameters.getFlashMode());
            camera.setParameters(parameters);
        } catch (Exception e) {
            Logger.e("CameraV1", "can't set flash mode");
        }
    }

    @Override
    public void setFlashEnabled(boolean enable) {
        handler.obtainMessage(MSG_FLASH_MODE, enable).sendToTarget();
    }

    @Override
    public void setMirrored(boolean mirrored) {
        handler.obtainMessage(MSG_MIRROR, mirrored).sendToTarget();
    }

    public void applyMirror(boolean mirror) {
        mirrored = mirror;
        CameraInfoRecorder.getInstance().recordMirrored(mirror);
    }

    public void applyFlashOn(boolean flashOn) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (null == parameters) {
                Logger.i("CameraV1", "can't switchLight for getParameters null ");
                return;
            }

            if (flashOn) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            Logger.e("CameraV1", "light up failed, " + e.getMessage());
        }
    }

    /**
     * 闪光灯常亮 on or off
     */
    public void applyTorch(boolean enable) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (null == parameters) {
                Logger.i("CameraV1", "can't switchLight for getParameters null ");
                return;
            }

            if (enable) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            Logger.e("CameraV1", "light up failed, " + e.getMessage());
        }
    }

    /**
     * Order matters: every parameter, including the extra parameters from config, is staged on one
     * Parameters object and committed by the final setParameters. If any step throws, the camera
     * is released and null is returned. Picture size, JPEG quality and zsl are set only when both
     * a preview size and a picture size were chosen.
     */
    private Camera initCamera(CameraConfig config) {
        Logger.d("CameraV1", "initCamera");
        ErrorReporter.i("CameraV1", "open camera begin");
        Pair<Camera, Boolean> cameraAndFrontFacePair = openCameraWithFallback(config);
        ErrorReporter.i("CameraV1", "open camera end ,and rst = " + ((cameraAndFrontFacePair == null) ? "fail" : "success"));
        if (cameraAndFrontFacePair == null || cameraAndFrontFacePair.first == null) {
            Logger.e("CameraV1", "open camera failed");
            return null;
        }

        // frontFacing follows what actually opened, so after a fallback to the back camera it is
        // false even when front was requested.
        frontFacing = config.isEnabled();
        if (config.isEnabled() != cameraAndFrontFacePair.second) {
            Logger.i("CameraV1", "initCamera openCamera degrade, final front? " + cameraAndFrontFacePair.second);
            frontFacing = cameraAndFrontFacePair.second;
        }
        applyMirror(frontFacing);

        synchronized (lock) {
            camera = cameraAndFrontFacePair.first;
        }

        int cameraIdUsed = frontFacing ? config.getFrontCameraId() : config.getBackCameraId();
        CameraInfoRecorder.getInstance().recordFrontFacing(frontFacing);
        displayRotation = config.getDisplayOrientation(cameraIdUsed);
        CameraInfoRecorder.getInstance().recordDisplayRotation(displayRotation);

        CameraInfoRecorder.getInstance().applyDisplayRotation(cameraAndFrontFacePair.first, displayRotation);
        Logger.i("CameraV1", "initCamera cameraId: " + cameraIdUsed + ", displayRotation: " + displayRotation);

        try {
            Camera.Parameters parameters = cameraAndFrontFacePair.first.getParameters();

            // fps
            int previewFps = config.getPreviewFps(frontFacing, parameters.getSupportedPreviewFrameRates());
            if (previewFps > 0) {
                parameters.setPreviewFrameRate(previewFps);
            }

            // preview size
            Point selectedPreview = null;
            List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
            List<Point> allPreviewSize = null;
            if (previewSizeList != null) {
                allPreviewSize = new ArrayList<>(previewSizeList.size());
                for (Camera.Size size : previewSizeList) {
                    allPreviewSize.add(new Point(size.width, size.height));
                }
            }
//            首先获取支持的预览尺寸
            selectedPreview = config.getPreviewSize(frontFacing, allPreviewSize);
            if (selectedPreview != null) {
                previewSize = selectedPreview;
                parameters.setPreviewSize(selectedPreview.x, selectedPreview.y);
                CameraInfoRecorder.getInstance().applyPreviewSize(
                        cameraAndFrontFacePair.first,
                        new CameraSize.SizeInfo(selectedPreview.x, selectedPreview.y));
                CameraInfoRecorder.getInstance().recordPreviewWidth(selectedPreview.x);
                CameraInfoRecorder.getInstance().recordPreviewHeight(selectedPreview.y);
            }

            // picture size
            Point selectedPicture = null;
            if (selectedPreview != null) {
                List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
                List<Point> allPictureSize = null;
                if (pictureSizeList != null) {
                    allPictureSize = new ArrayList<>(pictureSizeList.size());
                    for (Camera.Size size : pictureSizeList) {
                        allPictureSize.add(new Point(size.width, size.height));
                    }
                }
                selectedPicture = config.getPictureSize(frontFacing, allPictureSize, selectedPreview);
            }

            pictureSize = selectedPicture;
            if (selectedPicture != null) {
                parameters.setPictureSize(selectedPicture.x, selectedPicture.y);

                // high quality
                parameters.setJpegQuality(100);
                if (config.isHighQualityEnabled()) {
                    String zslValues = parameters.get("zsl-values");
                    // 当zsl为off,zslValue包含on, 说明支持zsl并且未开启
                    if ("off".equals(parameters.get("zsl"))
                            && zslValues != null && zslValues.contains("on")) {
                        parameters.set("zsl", "on");
                    }
                    zslEnabled = "on".equals(parameters.get("zsl"));

                    // zsd-mode is tried only when zsl isn't on, the device advertises no
                    // "zsl-values", and both the feature flag and the device checks allow it.
                    if (!zslEnabled
                            && TextUtils.isEmpty(zslValues)
                            && FeatureFlags.zsdFlag.get()
                            && DeviceFeatures.current.isZsdSupported()
                            && DeviceFeatures.current.isZsdStable()) {
                        String zsdValues = parameters.get("zsd-mode-values");
                        if ("off".equals(parameters.get("zsd-mode")) && zsdValues != null && zsdValues.contains("on")) {
                            parameters.set("zsd-mode", "on");
                        }
                        zslEnabled = "on".equals(parameters.get("zsd-mode"));
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        cameraAndFrontFacePair.first.enableShutterSound(false);
                    } catch (Exception e) {
                        Logger.w("CameraV1", "unsupport disableShutterSound, " + e);
                    }
                }
                CameraInfoRecorder.getInstance().applyPictureSize(
                        cameraAndFrontFacePair.first,
                        new CameraSize.SizeInfo(selectedPicture.x, selectedPicture.y));
            }

            // preview format
            configurePreviewFormat(cameraAndFrontFacePair.first, parameters);

            zoomRatios = null;
            if (parameters.isZoomSupported()) {
                zoomRatios = parameters.getZoomRatios();
                // Sorted because setZoom clamps with the first and last entries and findZoomIndex
                // binary-searches. The list index is what setZoom passes to Parameters.setZoom.
                Collections.sort(zoomRatios);
                Logger.d("CameraV1", "ratios: " + zoomRatios);
                zoomValue = 100.0f;
            } else {
                Logger.e("CameraV1", "camera don't support zoom");
            }

            // focus mode
            List<String> supportFocusModes = parameters.getSupportedFocusModes();
            if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            } else if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (supportFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

//            获取相机初始的对焦模式
            focusListener = new AutoFocusListener(parameters.getFocusMode());
            Logger.i("CameraV1", "supportModes: " + supportFocusModes + "focusMode: " + focusListener.focusMode);

            // flash mode
            List<String> supportFlashModes = parameters.getSupportedFlashModes();
            Logger.i("CameraV1", "flashMode: " + supportFlashModes);
            torchSupported = supportFlashModes != null && supportFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);

//            测光区域的数目
            meteringSupported = parameters.getMaxNumMeteringAreas() > 0;

            Map<String, String> extraParams = config.getExtraParameters(this);
            if (null != extraParams) {
                Set<Map.Entry<String, String>> entrySet = extraParams.entrySet();
                for (Map.Entry<String, String> item : entrySet) {
                    Logger.i("CameraV1", "extra param, k: " + item.getKey() + ", v: " + item.getValue());
                    parameters.set(item.getKey(), item.getValue());
                }
            }

//            最后调用这个才能够设置上相机属性
            cameraAndFrontFacePair.first.setParameters(parameters);
        } catch (Exception e) {
            cameraAndFrontFacePair.first.release();
            Logger.e("CameraV1", "setParametersError false", e);

            synchronized (lock) {
                camera = null;
            }
            return null;
        }


        if (zslEnabled) {
            try {
                zslPeriod = cameraAndFrontFacePair.first.getParameters().getInt("zsl-burst-led-on-period");
                Logger.i("CameraV1", "zslPeriodTime: " + zslPeriod);
            } catch (Exception e) {
                zslPeriod = 0;
                Logger.w("CameraV1", "get zsl period time error, " + e);
            }
        }

        return cameraAndFrontFacePair.first;
    }

    /**
     * Idempotent. It is safe to call with no camera, and it always clears camera and
     * focusListener. stopPreview and release are in separate try blocks so a failing stopPreview
     * still releases the device.
     */
    private void releaseCamera() {
        synchronized (lock) {
            if (camera != null) {
                ErrorReporter.i("CameraV1", "release camera begin");
                Logger.i("CameraV1", "release camera begin");
                try {
                    bufferReady.set(false);
                    camera.stopPreview();
                    camera.setPreviewCallback(null);
                } catch (Exception e) {
                    Logger.e("CameraV1", "exception on stopPreview, ", e);
                    ErrorReporter.e("CameraV1", "exception on stopPreview", e);
                }
                try {
                    camera.release();
                } catch (Exception e) {
                    Logger.e("CameraV1", "exception on releaseCamera, ", e);
                    ErrorReporter.e("CameraV1", "exception on releaseCamera", e);
                }
                ErrorReporter.i("CameraV1", "release camera end");
                Logger.i("CameraV1", "release camera end");
            }
            camera = null;
            focusListener = null;
        }
    }

    /**
     * 清空待处理的消息并异步释放相机
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        handler.obtainMessage(MSG_RESET).sendToTarget();
    }

    private void releaseFromOutside() {
        Logger.i("CameraV1", "call release by outside");
        state = CameraState.UNOPEN;
        releaseCamera();
    }

    public void stopPreview() {
        handler.obtainMessage(MSG_STOP_PREVIEW).sendToTarget();
    }

    private void stopPreviewLocked() {
        synchronized (lock) {
            Logger.i("CameraV1", "stopPreview");
            if (camera != null) {
                try {
                    camera.stopPreview();
                    state = CameraState.PAUSE;
                } catch (Exception e) {
                    Logger.e("CameraV1", "stop preview exception " + e.getMessage());
                }
            }
        }
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) {
        this.previewCallback = callback;
    }


    public void resumePreview(SurfaceTexture surfaceTexture) {
        startPreview(surfaceTexture, false);
    }

    public void startPreview(SurfaceTexture surfaceTexture, boolean updateOrientation) {
        openPreview(surfaceTexture, updateOrientation, null);
    }

    /**
     * Replaces any pending start-preview request, so only the latest texture is used.
     */
    public void openPreview(SurfaceTexture surfaceTexture, boolean updateOrientation, CameraDevice.FocusCallback callback) {
        PreviewRequest previewRequest = new PreviewRequest(surfaceTexture, updateOrientation, callback);
        handler.removeMessages(MSG_START_PREVIEW);
        handler.obtainMessage(MSG_START_PREVIEW, previewRequest).sendToTarget();
    }

    /**
     * Holds lock for the whole sequence. A running preview is stopped first, callback buffers are
     * queued once per camera, the texture is attached, and onPrepare/onRelease bracket
     * startPreview. With no camera but a saved config, the camera is reopened and preview is
     * retried from onOpened.
     */
    private void handleStartPreview(PreviewRequest previewRequest) {
        StatsRecorder.getInstance().getRecorder().record(StatsEvent.createWithSize(10, getPreviewSize()));
        synchronized (lock) {
            long start = System.currentTimeMillis();
            if (null != camera) {
                try {
                    if (CameraState.PREVIEW == state) {
                        camera.stopPreview();
                        state = CameraState.PAUSE;
                    }

//                  此处处理预览回调，当用户注册了预览回调才会执行该逻辑
                    if (null != previewCallback) {
                        if (bufferReady.compareAndSet(false, true)) {
                            for (byte[] b : allocatePreviewBuffers()) {
                                camera.addCallbackBuffer(b);
                            }
                        }
                        camera.setPreviewCallbackWithBuffer(previewCallback);
                    }

                    if (null != previewRequest && previewRequest.texture != null) {
                        if (previewRequest.updateOrientation) {
                            updateDisplayOrientation();
                        }
                        camera.setPreviewTexture(previewRequest.texture);
                    }

                    CameraConfig.StateCallback cb = config.getStateCallback();
                    if (null != cb) {
                        cb.onPrepare(this); //在 startPreview 之前调用
                    }
                    camera.startPreview();
                    state = CameraState.PREVIEW;
                    previewStartTime = SystemClock.elapsedRealtime();

                    if (null != cb) {
                        cb.onRelease(this); //在 startPreview 之后调用
                    }
                    if (null != previewRequest && null != previewRequest.callback) {
                        previewRequest.callback.onFocusChanged(true);
                    }
//            人脸检测
                    if (config.isRecordingSupported()) {
                        try {
                            camera.startFaceDetection();
                        } catch (Exception e) {
                            //ignore
                        }
                    }
                } catch (Exception e) {
                    Logger.e("CameraV1", "start preview exception ", e);
                    ErrorReporter.report(e);

                    StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(12));
                    if (null != previewRequest &&
                            null != previewRequest.callback) {
                        previewRequest.callback.onFocusChanged(false);
                    }
                }
            } else {

//                当 camera == null 时，先打开相机再开始预览
                if (config != null) {
                    open(config, new OpenCallback() {
                        @Override
                        public void onOpened(CameraDevice device, CaptureResult result) {
                            openPreview(previewRequest.texture,
                                    previewRequest.updateOrientation, previewRequest.callback);
                        }

                        @Override
                        public void onOpenError() {
                        }
                    });
                }
            }
            Logger.i("CameraV1", "startPreview, cost: " + (System.currentTimeMillis() - start));
        }
        StatsRecorder.getInstance().getRecorder().record(StatsEvent.create(11));
    }

    @Override
    public int getDisplayOrientation() {
        return displayRotation;
    }

    public Point getPreviewSize() {
        return previewSize;
    }

    /**
     * NV21 is w*h*3/2 bytes. For example, 1280x720 gives 1382400 bytes per buffer. A negative
     * count becomes 1, and a count of 0 allocates no buffers. Needs previewSize to be set.
     */
    private byte[][] allocatePreviewBuffers() {
        Point size = getPreviewSize();
        //NV21 的 buffer 长度 = w * h * 3 / 2
        int bufferSize = size.y * size.x * 3 / 2;
        int bufferCount = config.getPreviewBufferCount();
        if (bufferCount < 0) {
            bufferCount = 1;
        }
        byte[][] buffers = new byte[bufferCount][bufferSize];
        return buffers;
    }


    /**
     * Without zsl, the capture is delayed by config.getTakePictureDelay() milliseconds. With zsl, it runs
     * as soon as the handler reaches it.
     */
    public void takePicture(PictureCallback callback) {
        Message message = handler.obtainMessage(MSG_TAKE_PICTURE, callback);
        long delay = (isZslSupported() ? 0 : config.getTakePictureDelay());
        handler.sendMessageDelayed(message, delay);
        Logger.i("CameraV1", "takePicture delay: " + delay + ", zslSupport: " + isZslSupported());
    }

    /**
     * startCallback.onStart is invoked twice, once before the capture and once inside the JPEG
     * callback before the picture is delivered. Only the JPEG callback is passed to takePicture.
     */
    private void doTakePicture(PictureCallback callback) {
        synchronized (lock) {
            if (camera == null) {
                Logger.i("CameraV1", "takePicture fail for camera null");
            } else {
                Logger.i("CameraV1", "takePicture");
                try {
                    final CameraConfig.StartCallback startCallback = config.getStartCallback();
                    if (null != startCallback) {
                       startCallback.onStart(this);
                    }
                    camera.takePicture(null, null, (data, camera) -> {
                        Logger.i("CameraV1", "takePicture callback, data: " + data);
                        if (null != startCallback) {
                            startCallback.onStart(CameraV1.this);
                        }
                        callback.onPictureTaken(data, displayRotation, CameraV1.this);
                    });
                } catch (Exception e) {
                    Logger.e("CameraV1", "handleTakePicture error", e);
                    if (null != callback) {
                        callback.onPictureError(e);
                    }
                }
                Logger.i("CameraV1", "takePicture end");
            }
        }
    }

    public boolean isZslSupported() {
        return camera != null && zslEnabled;
    }

    public boolean isPictureReady() {
        return camera != null && pictureSize != null;
    }

    /**
     * 改变图片尺寸
     *
     * @param size 拍照尺寸选项值
     */
    private void applyPictureSize(int size) {
        Camera.Parameters parameters = camera.getParameters();

        // preview size
        Point selectedPreview = null;
        List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
        List<Point> allPreviewSize = null;
        if (previewSizeList != null) {
            allPreviewSize = new ArrayList<>(previewSizeList.size());
            for (Camera.Size s : previewSizeList) {
                allPreviewSize.add(new Point(s.width, s.height));
            }
        }

        selectedPreview = config.getPreviewSize(frontFacing, allPreviewSize);
        if (selectedPreview != null) {
            previewSize = selectedPreview;
            parameters.setPreviewSize(selectedPreview.x, selectedPreview.y);
            CameraInfoRecorder.getInstance().applyPreviewSize(
                    camera,
                    new CameraSize.SizeInfo(selectedPreview.x, selectedPreview.y));
            CameraInfoRecorder.getInstance().recordPreviewWidth(selectedPreview.x);
            CameraInfoRecorder.getInstance().recordPreviewHeight(selectedPreview.y);
        }

        // picture size
        Point selectedPicture = null;
        if (selectedPreview != null) {
            List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
            List<Point> allPictureSize = null;
            if (pictureSizeList != null) {
                allPictureSize = new ArrayList<>(pictureSizeList.size());
                for (Camera.Size s : pictureSizeList) {
                    allPictureSize.add(new Point(s.width, s.height));
                }
            }
            selectedPicture = config.getPictureSize(frontFacing, allPictureSize, selectedPreview);
        }

        if (selectedPicture != null) {
            pictureSize = selectedPicture;
            Log.d("CameraV1", "mPictureSize: " + pictureSize);
            parameters.setPictureSize(selectedPicture.x, selectedPicture.y);
            parameters.setJpegQuality(100);
            if (config.isHighQualityEnabled()) {
                String zslValues = parameters.get("zsl-values");
                // 当zsl为off,zslValue包含on, 说明支持zsl并且未开启
                if ("off".equals(parameters.get("zsl"))
                        && zslValues != null && zslValues.contains("on")) {
                    parameters.set("zsl", "on");
                }
                zslEnabled = "on".equals(parameters.get("zsl"));
            }

            if (zslEnabled) {
                try {
                    zslPeriod = parameters.getInt("zsl-burst-led-on-period");
                    Logger.i("CameraV1", "zslPeriodTime: " + zslPeriod);
                } catch (Exception e) {
                    Logger.w("CameraV1", "get zsl period time error, " + e);
                }
            }
            CameraInfoRecorder.getInstance().applyPictureSize(camera, new CameraSize.SizeInfo(selectedPicture.x, selectedPicture.y));
        }
        config.setPreviewOffset(selectedPicture, size);
        camera.setParameters(parameters);
    }

    /**
     * Position inside the zsl period, offset by half a period. Example: with a period of 300 ms,
     * 1000 ms after preview start gives (1000+150)%300 = 250. Returns 0 when zsl is off or the
     * period is 0.
     */
    public long getZslPhase() {
        return (zslEnabled && zslPeriod > 0) ?
                ((SystemClock.elapsedRealtime() - previewStartTime + zslPeriod / 2) % zslPeriod) : 0;
    }

    /**
     * Fills CaptureResult from the current fields as assigned below. Returns null when no camera
     * is open.
     */
    public CaptureResult getCaptureResult() {
        CaptureResult result = null;
        if (camera != null) {
            // build camera result
            result = new CaptureResult();
            result.ready = isPictureReady();
            result.previewSize = previewSize;
            result.pictureSize = pictureSize;
            result.flashOn = torchSupported;
            result.autoFocused = zslEnabled;
            result.stabilized = zoomRatios != null && !zoomRatios.isEmpty();
            result.mirrored = mirrored;
            result.rotation = displayRotation;
            result.frontFacing = frontFacing;
        }
        return result;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Example: a front camera with orientation 270 on a display rotated 90 gives (270+90)%360=0,
     * then (360-0)%360=0. A back camera with orientation 90 at rotation 0 gives 90. The front
     * result is negated because the front preview is mirrored.
     */
    private void updateDisplayOrientation() {
        if (camera != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            WindowManager window = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
//            获取当前屏幕显示的旋转角度
            int degree = window.getDefaultDisplay().getRotation();
            int degrees = 0;
            Camera.getCameraInfo(cameraId, info);

            switch (degree) {
                case Surface.ROTATION_0: degrees = 0;
                    break;
                case Surface.ROTATION_90: degrees = 90;
                    break;
                case Surface.ROTATION_180: degrees = 180;
                    break;
                case Surface.ROTATION_270: degrees = 270;
                    break;
            }

            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation + degrees) % 360;
                result = (360 - result) % 360;

            } else {  // back-facing
                result = (info.orientation - degrees + 360) % 360;
            }

            camera.setDisplayOrientation(result);
        }
    }

    private static class PreviewRequest {
        SurfaceTexture texture;
        boolean updateOrientation;  //是否按当前屏幕方向调整预览方向
        FocusCallback callback;

        PreviewRequest(SurfaceTexture texture, boolean updateOrientation, FocusCallback callback) {
            this.texture = texture;
            this.updateOrientation = updateOrientation;
            this.callback = callback;
        }
    }

    /**
     * After each tap focus, cancels autofocus and restores the initial focus mode, so continuous
     * focus resumes.
     */
    class AutoFocusListener implements Camera.AutoFocusCallback {

        final String focusMode;

//        camera 的初始对焦模式
        public AutoFocusListener(String focusMode) {
            this.focusMode = focusMode;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            camera.cancelAutoFocus();
//            对焦完成后恢复初始的对焦模式
            if (!TextUtils.isEmpty(focusMode)) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFocusMode(focusMode);
                camera.setParameters(parameters);
            }
            openRequested = true;
        }
    }

    class CameraHandler extends Handler {
        public CameraHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.i("CameraV1", "handleMessage what: " + msg.what + ", obj: " + msg.obj + " enter");
            if (AppContext.inBackground && msg.what != MSG_RESET) {
                Logger.w("CameraV1", "background call camera, return~~");
                if (errorListener != null) {
                    errorListener.onFrame(-1, CameraV1.this);
                }
            } else {
                switch (msg.what) {
                    // Falls through on purpose: a camera switch is handled as a fresh open with
                    // the config carried in msg.obj.
                    case MSG_SWITCH_CAMERA:
                        Logger.i("CameraV1", "rev msg MSG_SWITCH_CAMERA");
                    case MSG_OPEN_CAMERA:
                        Logger.i("CameraV1", "rev msg MSG_OPEN_CAMERA");
                        handleOpenCamera(msg.obj);
                        break;
                    case MSG_AUTO_FOCUS:
                        Logger.i("CameraV1", "rev msg MSG_AUTO_FOCUS");
                        Object[] objectArray = (Object[]) msg.obj;
                        handleFocus(
                                (Integer) objectArray[0],
                                (Integer) objectArray[1],
                                (Integer) objectArray[2],
                                (Integer) objectArray[3],
                                (Boolean) objectArray[4],
                                (Boolean) objectArray[5],
                                (Boolean) objectArray[6]);
                        break;
                    case MSG_START_PREVIEW:
                        handleStartPreview((PreviewRequest) msg.obj);
                        break;
                    case MSG_RESET:
                        releaseFromOutside();
                        break;
                    case MSG_TAKE_PICTURE:
                        doTakePicture((PictureCallback) msg.obj);
                        break;
                    case MSG_STOP_PREVIEW:
                        stopPreviewLocked();
                        break;
                    case MSG_WHITE_BALANCE:
                        Object[] params = (Object[]) (msg.obj);
                        setWhiteBalance((boolean) params[0], (String) params[1]);
                        break;
                    case MSG_SET_PARAMETERS: {
                        handleSetParameter(msg.obj);
                    }
                    break;
                    case MSG_START_FACE_DETECTION: {
                        startFaceDetection();
                    }
                    break;
                    case MSG_STOP_FACE_DETECTION: {
                        stopFaceDetection();
                    }
                    break;
                    case MSG_AUTO_FLASH: {
                        applyAutoFlash((boolean) msg.obj);
                    }
                    break;
                    case MSG_FLASH_MODE: {
                        applyTorch((boolean) msg.obj);
                    }
                    break;
                    case MSG_MIRROR: {
                        applyMirror((boolean) msg.obj);
                    }
                    break;
                }
                Logger.i("CameraV1", "handleMessage what: " + msg.what + " leave");
            }
        }
    }

    private static final int MSG_OPEN_CAMERA = 1;
    private static final int MSG_SWITCH_CAMERA = 2;
    private static final int MSG_AUTO_FOCUS = 3;
    private static final int MSG_START_PREVIEW = 5;
    private static final int MSG_RESET = 6;
    private static final int MSG_TAKE_PICTURE = 7;
    private static final int MSG_STOP_PREVIEW = 8;
    private static final int MSG_WHITE_BALANCE = 9;
    private static final int MSG_SET_PARAMETERS = 16;
    private static final int MSG_START_FACE_DETECTION = 17;
    private static final int MSG_STOP_FACE_DETECTION = 18;
    private static final int MSG_AUTO_FLASH = 19;
    private static final int MSG_FLASH_MODE = 20;
    private static final int MSG_MIRROR = 21;

    static class InstanceHolder {
        static final CameraV1 INSTANCE = new CameraV1();
    }

    enum CameraState {
        UNOPEN,     //关闭状态
        OPENING,
        OPENED,
        PAUSE,  //预览暂停
        PREVIEW //预览中
    }

    public enum OpenResult {
        SUCCESS,
        ERROR_PERMISSION_DENIED,
        ERROR_UI_ON_PAUSE,
        ERROR_UNKNOWN
    }
}
