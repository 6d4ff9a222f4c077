/*
 * Receives camera statistics events and routes each numeric event type to a small handler that
 * opens or closes PerfLog spans, starts or ends FrameStats traces and per-frame marks, adds
 * CameraTimeRecorder marks, or records FpsReporter values; types not in the switch are ignored.
 * The spans pair up across events: types 5, 8 and 10 begin spans that types 6, 9 and 11 end. The
 * camera_open_time trace started by types 4 and 7 is ended by the first type-14 event.
 * First-preview and first-render times are kept in static PerfState fields and are set only while
 * they are still zero.
 */
package com.lemon.faceu.plugin.camera.fpsreport;

import android.graphics.Point;
import android.os.SystemClock;

import com.lemon.faceu.common.events.DefaultEvent;
import com.lemon.faceu.common.perf.PerfLog;
import com.lemon.faceu.common.perf.PerfState;
import com.lemon.faceu.fupi.FuPi;
import com.lemon.faceu.monitor.FrameStats;
import com.lemon.faceu.sdk.event.EventBus;
import com.lm.camerabase.stats.StatsEvent;
import com.lm.camerabase.stats.StatsEventListener;
import com.lm.touch.TouchDispatcher;

public class CameraEventHandler implements StatsEventListener {

    @Override
    public void onEvent(StatsEvent event) {
        // The payload depends on the type: obj must be a Point for 10 and a non-null Boolean for
        // 17, or the cast or unboxing throws. It is an int array for 29, and types 23 to 25 carry
        // their value in arg1.
        switch (event.eventType) {
            case 1:
                handleCameraOpening();
                break;
            case 4:
                reportCameraOpenTime();
                break;
            case 5:
                logCameraOpen();
                break;
            case 6:
                onCameraOpen();
                break;
            case 7:
                reportCameraOpenTime();
                break;
            case 8:
                logCameraOpened();
                break;
            case 9:
                logCameraOpenedEnd();
                break;
            case 10:
                handlePreviewSize((Point) event.obj);
                break;
            case 11:
                onStartPreviewEnd();
                break;
            case 13:
                recordPreview();
                break;
            case 14:
                onFirstPreviewFrame();
                break;
            case 15:
                markPreviewLaunch();
                break;
            case 17:
                onDetect((Boolean) event.obj);
                break;
            case 22:
                onRecognitionStart();
                break;
            case 23:
                reportPreviewFps(event.arg1);
                break;
            case 24:
                reportDetectFps(event.arg1);
                break;
            case 25:
                reportDrawFps(event.arg1);
                break;
            case 26:
                recordRender();
                break;
            case 27:
                handleFirstFrame(event);
                break;
            case 28:
                handleNoop();
                break;
            case 29:
                reportFaceCounts(event.obj);
                break;
        }
    }

    private void handleNoop() {
    }

    private void handleCameraOpening() {
    }


    /**
     * Forwards raw touch coordinates from FuPi to the TouchDispatcher singleton; this runs on
     * every type-6 event, so a new listener object is set each time the camera finishes opening.
     */
    private void setupTouchListener() {
        FuPi.setOnTouchCommondListener(new FuPi.OnTouchCommondListener() {
            @Override
            public void onTouch(float rawX, float rawY) {
                TouchDispatcher.getInstance().dispatchTouch(rawX, rawY);
            }
        });
    }

    /**
     * Types 4 and 7 both start this trace; it is only ended in onFirstPreviewFrame.
     */
    private void reportCameraOpenTime() {
        FrameStats.getInstance().startTrace("camera_open_time");
    }

    private void logCameraOpen() {
        PerfLog.begin("CameraV1 open");
    }

    private void onCameraOpen() {
        PerfLog.end("CameraV1 open");
        setupTouchListener();
    }

    private void logCameraOpened() {
        PerfLog.begin("CameraV1 onOpened");
    }

    private void logCameraOpenedEnd() {
        PerfLog.end("CameraV1 onOpened");
    }

    /**
     * The size is reported as width "x" height, e.g. Point(1280, 720) becomes "1280x720". A null
     * point skips the size but still opens the handleStartPreview span that type 11 closes.
     */
    private void handlePreviewSize(Point point) {
        if (point != null) {
            String size = point.x + "x" + point.y;
            FpsReporter.getInstance().setPreviewSize(size);
        }
        PerfLog.begin("handleStartPreview");
    }

    private void onStartPreviewEnd() {
        PerfLog.end("handleStartPreview");
        PerfState.startPreviewEndTime = System.currentTimeMillis();
    }

    private void recordPreview() {
        CameraTimeRecorder.getInstance().mark("preview");
    }

    private void onFirstPreviewFrame() {
        // The zero check means only the first preview frame stamps the time and ends the launch
        // and camera-open traces; later type-14 events do nothing.
        if (PerfState.firstPreviewTime == 0) {
            PerfState.firstPreviewTime = System.currentTimeMillis();
            FrameStats.getInstance().endTrace("mainActivity_launch_time");
            FrameStats.getInstance().endTrace("camera_open_time");
            PerfLog.log("onPreviewFrame");
        }
    }

    private void markPreviewLaunch() {
        // Per-frame marks use the uptime clock, not wall-clock time.
        FrameStats.getInstance().markPreviewFrame(SystemClock.uptimeMillis());
    }

    /**
     * The detect mark goes to both recorders, and FrameStats also receives whether detection was
     * enabled.
     */
    private void onDetect(boolean enable) {
        CameraTimeRecorder.getInstance().mark("detect");
        FrameStats.getInstance().markDetectFrame(SystemClock.uptimeMillis(), enable);
    }

    private void onRecognitionStart() {
        EventBus.getInstance().post(new DefaultEvent());
    }

    private void recordRender() {
        CameraTimeRecorder.getInstance().mark("render");
    }

    private void handleFirstFrame(StatsEvent event) {
        // Worked example: if uptime is now 10 500 and event.when is 10 200, the frame happened 300
        // ms ago, so firstRenderTime is the current wall time minus 300.
        if (PerfState.firstRenderTime == 0) {
            // 将事件的 uptime 换算为系统时间
            PerfState.firstRenderTime = System.currentTimeMillis() - (SystemClock.uptimeMillis() - event.when);
            PerfState.onFirstFrameTime();
        }
        // This runs for every type-27 event, not only the first.
        FrameStats.getInstance().markRenderFrame();
    }

    private void reportPreviewFps(int value) {
        FpsReporter.getInstance().recordEffectValue("preview_fps", value);
    }

    private void reportDetectFps(int value) {
        FpsReporter.getInstance().recordEffectValue("detect_fps", value);
    }

    private void reportDrawFps(int value) {
        FpsReporter.getInstance().recordEffectValue("draw_fps", value);
    }

    /**
     * Array layout is [0] face count, [1] yuv2rgba duration, [2] recognize duration. Index 2 is
     * read only when the count is positive, so two elements suffice otherwise. Any other object
     * type is ignored.
     */
    private void reportFaceCounts(Object object) {
        if (object instanceof int[]) {
            int[] est_Result = ( int[] ) object;
            FpsReporter.getInstance().recordEffectValue("face_count", est_Result[0]);
            FpsReporter.getInstance().recordEffectValue("yuv2rgba_duration", est_Result[1]);
            if (est_Result[0] > 0) {
                FpsReporter.getInstance().recordEffectValue("recognize_duration", est_Result[2]);
            }
        }
    }

}
