/*
 * Listens to GL renderer events. It collects GPU info and records the thread id each time a
 * surface is created. Recording start restarts the sticker and sets FuPi's recording flag;
 * recording stop clears it. onDestroy releases FuPi state, cached GL resources and FPS statistics
 * only on a thread that was recorded. Removing that id makes a repeated destroy on the same thread
 * do nothing.
 */
package com.lemon.faceu.plugin.camera.render;

import com.lemon.faceu.fupi.FuPi;
import com.lemon.faceu.plugin.camera.fpsreport.FpsReporter;
import com.lemon.faceu.sdk.utils.Logger;
import com.lm.fucamera.display.GLRendererListener;

import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RendererCallback implements GLRendererListener {
    // 记录已创建 surface 的 gl 线程 id, 销毁时只释放这些线程上的 gl 资源.
    private ConcurrentHashMap<Long, Boolean> glThreadIds = new ConcurrentHashMap<>();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        com.lemon.faceu.common.compatibility.GpuInfo.collect(gl);
        glThreadIds.put(Thread.currentThread().getId(), true);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    }

    @Override
    public void onDrawFrame(GL10 gl) {

    }

    @Override
    public void onRecordStart() {
        FuPi.RestartSticker();
        FuPi.SetDuringRecording(true);
    }

    @Override
    public void onRecordStop() {
        FuPi.SetDuringRecording(false);
    }

    @Override
    public void onDestroy() {
        long threadId = Thread.currentThread().getId();
        // remove returns null for a thread that never created a surface, so nothing is released
        // there.
        if (null != glThreadIds.remove(threadId)) {
            Logger.i("FuGL", "onDestroy release gl: " + threadId);

            FuPi.SetStickerEnabled(true);
            FuPi.SetAudioEnabled(true);
            FuPi.OnUnload();
            com.lemon.faceu.openglfilter.cache.GlResourceCache.getInstance().releaseAll();

            FpsReporter.getInstance().reset();
        }
    }
}
