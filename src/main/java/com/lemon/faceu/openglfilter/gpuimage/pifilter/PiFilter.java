/*
 * Wraps the native FuPi engine as a filter. The pass-through shaders given to the parent do not
 * draw the effect; onDrawFrame has FuPi render the scene into renderTarget. Calls go in this
 * order: onInit starts the engine, onOutputSizeChanged sets the size, loads the scene and applies
 * stored settings, onDrawFrame runs per frame, and onDestroy unloads. Some settings wait in fields
 * and maps until the next size change. The static sendCVResult feeds detection data to whatever
 * scene is loaded.
 */
package com.lemon.faceu.openglfilter.gpuimage.pifilter;

import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import com.lemon.faceu.fupi.CornerInfo;
import com.lemon.faceu.fupi.FuPi;
import com.lemon.faceu.openglfilter.common.PiInitInfo;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterItem;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterParams;
import com.lemon.faceu.openglfilter.gpuimage.config.ShaderFilter;
import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionControl;
import com.lemon.faceu.sdk.utils.Logger;
import com.lm.camerabase.detect.FaceFrame;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class PiFilter extends ShaderFilter implements FilterParams, FilterItem, DistortionControl {
    private static final String TAG = "PiFilter";
    private String scenePath;
    private boolean filterEnabled = true;
    private AssetManager assets;
    private int[] sceneState = new int[]{0};
    /**
     * Starts at 1.0 and reaches the engine only when hasDeformation is set.
     */
    private float faceDeformation = 1.0f;
    /**
     * True when config.materialKey is non-empty; it gates both setDeformationLevel and the
     * per-frame deformation call.
     */
    private boolean hasDeformation = false;
    private String tag = "";
    private boolean videoFromAlbum;
    private PiFilterConfig config;
    protected float strength = 1.0f;
    private int filterId = 0;
    private int mType = 0;
    private String styleKey = null;
    /**
     * Shared by all instances; a value of 1 picks a 0.65 factor in sendCVResult, and any other
     * value picks 1.0.
     */
    private static int qualityLevel;
    /**
     * Keys with fractions from 0 to 1 that wait for the next scene load; the map is emptied once
     * they are sent.
     */
    private Map<String, Float> pendingPercentages = new HashMap<>();
    /**
     * Maps a label index to a percentage key; putLabel fills it and setLabelPercentage reads it.
     */
    private Map<Integer, String> labelByIndex = new HashMap<>();

    public PiFilter(int id, int type, AssetManager assets, String path, final PiFilterConfig config) {
        super("attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}", "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}");
        tag = config.tag;
        this.filterId = id;
        this.mType = type;
        this.assets = assets;
        this.scenePath = path;
        this.config = config;
        this.hasDeformation = TextUtils.isEmpty(this.config.materialKey) ? false : true;
    }

    @Override
    public void onInit() {
        super.onInit();
        Logger.i(TAG, "load scene %s %s", scenePath, toString());
        sceneState[0] = 0;
        // Device build fields are joined into one text that is passed to the engine at start-up.
        String info = String.format(Locale.getDefault(),
            "ID:%s DISPLAY:%s PRODUCT:%s DEVICE:%s " +
                "BOARD:%s MANUFACTURER:%s BRAND:%s MODEL:%s " +
                "BOOTLOADER:%s HARDWARE:%s SERIAL:%s",
            Build.ID, Build.DISPLAY, Build.PRODUCT, Build.DEVICE,
            Build.BOARD, Build.MANUFACTURER, Build.BRAND, Build.MODEL,
            Build.BOOTLOADER, Build.HARDWARE, Build.SERIAL);
        PiInitInfo initInfo = new PiInitInfo();
        FuPi.InitPi(assets, initInfo, false, Build.VERSION.SDK_INT, info, Build.MODEL);
        FuPi.OnLoad();
    }

    public void setFilterEnabled(boolean enabled) {
        filterEnabled = enabled;
    }

    /** "album" marks the input as a picture or video from the album. */
    public void setScene(String scene) {
        videoFromAlbum = "album".equals(scene);
    }

    public void setKey(String key) {
        this.styleKey = key;
    }

    @Override
    public void onOutputSizeChanged(int w, int h) {
        // Size changes before init are dropped, and the scene is loaded here rather than in
        // onInit, so a size change must follow init.
        if (!isInitialized()) {
            return;
        }

        super.onOutputSizeChanged(w, h);
        Logger.i(TAG, "size changed w %d h %d ow %d od %d", w, h, outputWidth, outputHeight);
        FuPi.SurfaceChanged(w, h);
        // The scene is reloaded on every size change. Strength and the enabled flag are sent again
        // after each load, but pending percentages go only once.
        FuPi.LoadScene(this, scenePath);
        // Only these two style keys take the enabled flag.
        if (TextUtils.equals(styleKey, "Sytle_Makeup") || TextUtils.equals(styleKey, "Sytle_Filter")) {
            FuPi.SetFilterEnabled(filterEnabled);
        }
        if (!TextUtils.isEmpty(styleKey)) {
            FuPi.SetPercentage(styleKey, strength);
        }
        if (!pendingPercentages.isEmpty()) {
            for (Map.Entry<String, Float> entry : pendingPercentages.entrySet()) {
                FuPi.SetPercentage(entry.getKey(), entry.getValue().floatValue());
            }
            pendingPercentages.clear();
        }
        // Only a true flag is sent; false sends nothing.
        if (videoFromAlbum) {
            FuPi.SetIsVideoPicFromAlbum(true);
        }
    }

    @Override
    public void onDrawFrame(final int srcTexture, FloatBuffer texBuffer, FloatBuffer vtxBuffer) {
        if (!isInitialized()) {
            return;
        }

        if (hasDeformation) {
            FuPi.SetFaceDeformationDegree(faceDeformation);
        }
        FuPi.DrawFrame(srcTexture, outputWidth, outputHeight, scenePath, renderTarget);
    }

    /**
     * Needs no instance and returns at once when no scene is loaded. A buffer with bytes left is
     * passed with its size; otherwise null with a 0 by 0 size is sent.
     */
    public static void sendCVResult(FaceFrame frame, int w, int h, int orientation) {
        if (!FuPi.HasScene()) {
            return;
        }

        if (frame.cvBitmap != null && frame.cvBitmap.hasRemaining()) {
            FuPi.SetCVBitmap(frame.cvBitmap, frame.bitmapWidth, frame.bitmapHeight);
        } else {
            FuPi.SetCVBitmap(null, 0, 0);
        }
        int fuOrientation = toRotation(orientation);
        FuPi.SetDeviceOrientation(fuOrientation);

        long cvResult = FuPi.CreateCVResult(w, h);
        // A zero handle skips the copy of detection data, but the result is still sent with any
        // corner info.
        if (0 != frame.cvResultHandle) {
            float qualityLevel = PiFilter.qualityLevel == 1 ? 0.65f : 1.0f;
            FuPi.SetLMCVResult(cvResult, frame.cvResultHandle, frame.bitmapWidth, frame.bitmapHeight, fuOrientation, qualityLevel);
        }

        if (null != frame.extraInfo && frame.extraInfo instanceof CornerInfo) {
            FuPi.SetCornerInfo(cvResult, (CornerInfo) frame.extraInfo);
        }
        FuPi.SendCVEvent(cvResult);
    }

    /**
     * Turns display rotation into engine degrees: ROTATION_0 gives 270, ROTATION_90 gives 0,
     * ROTATION_180 gives 90 and ROTATION_270 gives 180; any other value gives 0.
     */
    private static int toRotation(int orientation) {
        int fuOrientation = 0;
        switch (orientation) {
            case Surface.ROTATION_0:
                fuOrientation = 270;
                break;
            case Surface.ROTATION_90:
                fuOrientation = 0;
                break;
            case Surface.ROTATION_180:
                fuOrientation = 90;
                break;
            case Surface.ROTATION_270:
                fuOrientation = 180;
                break;
        }
        return fuOrientation;
    }

    @Override
    public void onPause() {
        super.onPause();
        FuPi.SetStickerEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        FuPi.SetStickerEnabled(true);
    }

    @Override
    public void onDestroy() {
        // The scene is unloaded only if init ran, and this happens before the parent tears down.
        if (isInitialized()) {
            Logger.i(TAG, "unload scene %s %s", scenePath, toString());
            FuPi.UnloadScene(scenePath);
        }
        super.onDestroy();
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public boolean isEnabled() {
        // For the leg distortion key, a strength of 0 turns the filter off; other keys follow the
        // parent.
        if ("Internal_LegDistortion".equals(styleKey)) {
            return strength > 0f && super.isEnabled();
        } else {
            return super.isEnabled();
        }
    }

    @Override
    public void setDeformationLevel(int level) {
        if (hasDeformation) {
            // Each level adds 0.0125, so level 4 gives 0.05 and level 80 gives 1.0; the call is
            // ignored when there is no material key.
            faceDeformation = level * (0.05f / 4);
        }
    }

    public boolean isDeformEnabled() {
        return hasDeformation;
    }

    @Override
    public String getMaterialKey() {
        return config == null ? "" : config.materialKey;
    }

    @Override
    public float getDeformationDegree() {
        return faceDeformation;
    }

    /**
     * Stored as a fraction, so 50 becomes 0.5, and sent on the next size change. A repeated key
     * keeps its last value, and an empty key is dropped.
     */
    public void putPercentage(String key, int percentage) {
        if (!TextUtils.isEmpty(key)) {
            pendingPercentages.put(key, percentage / 100f);
        }
    }

    public void putLabel(Integer label, String percentageKey) {
        labelByIndex.put(label, percentageKey);
    }

    @Override
    public void setStrength(int value) {
        // Sent at once and also kept, so the value is reapplied after a scene reload; ignored when
        // no style key is set.
        if (!TextUtils.isEmpty(styleKey)) {
            strength = value / 100f;
            FuPi.SetPercentage(styleKey, strength);
        }
    }

    @Override
    public String getId() {
        // An id of 0 or below is reported as null.
        return filterId > 0 ? String.valueOf(filterId) : null;
    }

    @Override
    public int getType() {
        return mType;
    }

    public static void setQualityLevel(int level) {
        qualityLevel = level;
    }

    @Override
    public void setLabelPercentage(int label, int percentage) {
        // A label never given to putLabel maps to null and is ignored.
        String labelKey = labelByIndex.get(label);
        if (!TextUtils.isEmpty(labelKey)) {
            FuPi.SetPercentage(labelKey, percentage / 100f);
        }
    }
}
