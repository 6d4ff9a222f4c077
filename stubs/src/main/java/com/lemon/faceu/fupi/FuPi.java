// Stand-in for the native "pi" effect engine (libfupi.so), which is not available here. It accepts
// every call, remembers the loaded scenes and draws nothing.
package com.lemon.faceu.fupi;

import android.content.res.AssetManager;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public final class FuPi {

    public interface OnTouchCommondListener {
        void onTouch(float x, float y);
    }

    private static final Set<String> scenes = new HashSet<>();
    private static OnTouchCommondListener touchListener;
    private static long nextResult = 1;

    private FuPi() {
    }

    public static synchronized void InitPi(AssetManager assets, Object initInfo, boolean debug, int sdk, String info, String model) {
    }

    public static void OnLoad() {
    }

    public static synchronized void OnUnload() {
        scenes.clear();
    }

    public static void SurfaceChanged(int width, int height) {
    }

    public static synchronized void LoadScene(Object owner, String path) {
        if (path != null) {
            scenes.add(path);
        }
    }

    public static synchronized void UnloadScene(String path) {
        scenes.remove(path);
    }

    public static synchronized boolean HasScene() {
        return !scenes.isEmpty();
    }

    public static void SetFilterEnabled(boolean enabled) {
    }

    public static void SetPercentage(String key, float value) {
    }

    public static void SetIsVideoPicFromAlbum(boolean fromAlbum) {
    }

    public static void SetFaceDeformationDegree(float degree) {
    }

    public static void DrawFrame(int texture, int width, int height, String scene, int renderTarget) {
    }

    public static void SetCVBitmap(ByteBuffer bitmap, int width, int height) {
    }

    public static void SetDeviceOrientation(int orientation) {
    }

    public static synchronized long CreateCVResult(int width, int height) {
        return nextResult++;
    }

    public static void SetLMCVResult(long result, long cvHandle, int width, int height, int orientation, float quality) {
    }

    public static void SetCornerInfo(long result, CornerInfo info) {
    }

    public static void SendCVEvent(long result) {
    }

    public static void SetStickerEnabled(boolean enabled) {
    }

    public static void SetAudioEnabled(boolean enabled) {
    }

    public static void RestartSticker() {
    }

    public static void SetDuringRecording(boolean recording) {
    }

    public static void BeginUpdate() {
    }

    public static void EndUpdate() {
    }

    public static void setOnTouchCommondListener(OnTouchCommondListener listener) {
        touchListener = listener;
    }
}
