/*
 * Starts and stops video recording on the camera core, using an FFmpeg-based or a MediaCodec
 * recorder depending on a shared compatibility flag. startRecord checks the output size and
 * microphone permission and caps the long side at 1280. It then builds the recorder and installs
 * it as the core's recorder drawer. The FFmpeg path registers a completion listener that reports
 * the finished file and doubles as the recording state. A non-Exception failure while building the
 * MediaCodec recorder switches later recordings to FFmpeg.
 */
package com.draletro.beauty.camera.controller.main.recorder;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;

import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.events.FFmpegEncodeCompletedEvent;
import com.draletro.beauty.permission.PermissionUtils;
import com.lemon.faceu.common.watermark.WatermarkFilter;
import com.lemon.faceu.openglfilter.recorder.MediaCodecRecorder;
import com.lemon.faceu.openglfilter.recorder.RecordConfig;
import com.lemon.faceu.openglfilter.recorder.VideoRecorder;
import com.lemon.faceu.plugin.camera.render.RecorderDrawer;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.sdk.exceptions.AudioUninitializedException;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.recorder.FfmpegRecorder;
import com.draletro.beauty.report.RecorderReporter;
import com.lm.camerabase.common.CameraOrientation;
import com.lm.fucamera.controller.CaptureResult;
import com.lm.fucamera.display.CameraDisplayView;
import com.lm.fucamera.display.FuCameraCore;

import java.io.File;
import java.io.IOException;

public class RecorderController {

    private RecorderCallback callback;
    /**
     * Kept after stopRecord, so a later stopRecord returns the same file until startRecord
     * replaces it.
     */
    private VideoRecorder recorder;

    public RecorderController(RecorderCallback callback) {
        this.callback = callback;
    }

    public boolean startRecord(Context context, CameraDisplayView cameraDisplayView,
                               int filterId, boolean initAudio) {
        // A new unique .mp4 is picked on every call, even one that fails further down.
        File file = IOUtil.createUniqueFile(AppConfig.videoDir, ".mp4");
        boolean result = false;
        FuCameraCore cameraCore = cameraDisplayView.getFuCameraCore();
        try {
            Point videoSize = cameraCore.getOutputSize();
            int pictureWidth = videoSize.x;
            int pictureHeight = videoSize.y;
            // Picture size may be scaled below; the unscaled output size is passed on as the
            // source data size.
            int videoWidth = videoSize.x;
            int videoHeight = videoSize.y;
            if (videoWidth == 0 || videoHeight == 0) {
                throw new IOException("output size is zero");
            }

            // Any side under 10 also aborts, through the same IOException catch as a zero size.
            if (pictureWidth < 10 || pictureHeight < 10) {
                throw new IOException("image size is zero");
            }

            // isPermissionGranted returns an int; anything but 1 counts as not granted.
            if (1 != PermissionUtils.isPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
                throw new AudioUninitializedException(
                        "init AudioRecord failed for not get permission");
            }

            // 长边限制在 1280 以内，按比例缩放短边
            if (pictureWidth > pictureHeight && pictureWidth > 1280) {
                // E.g. 1920×1080 becomes 1280×720, since 1080 / 1920 × 1280 = 720. Only a strictly
                // longer side triggers scaling, so a square output keeps its size.
                pictureHeight = (int) ((float) pictureHeight / pictureWidth * 1280.0F);
                pictureWidth = 1280;
            } else if (pictureHeight > pictureWidth && pictureHeight > 1280) {
                pictureWidth = (int) ((float) pictureWidth / pictureHeight * 1280.0F);
                pictureHeight = 1280;
            }
            // Set to true by createRecorder after a non-Exception failure, which sends later calls
            // to FFmpeg.
            if (CompatConfig.encoderConfig.useFfmpeg) {
                recorder = createFfmpegRecorder(file, cameraCore,
                        pictureWidth, pictureHeight, videoSize.x, videoSize.y, filterId);
            } else {
                recorder = createRecorder(file, cameraCore,
                        pictureWidth, pictureHeight, videoSize.x, videoSize.y, filterId, initAudio);
            }
            // A null recorder means the create method already logged or reported its failure;
            // startRecord then returns false without calling onRecordError.
            if (recorder != null) {
                cameraCore.setRecorderDrawer(new RecorderDrawer(recorder));
                result = true;
            }
        } catch (IOException e) {
            // Both catches stop the core's recording and report through onRecordError before
            // returning false.
            Logger.e("RecorderController", "IOException on startRecord " + e.getMessage());
            cameraCore.stopRecord();
            callback.onRecordError(e);
            return false;
        } catch (AudioUninitializedException e) {
            Logger.e("RecorderController",
                    "AudioUninitializedException on startRecord " + e.getMessage());
            cameraCore.stopRecord();
            callback.onRecordError(e);
            return false;
        }
        return result;
    }

    /**
     * Non-null only while an FFmpeg recording awaits its completion event; isRecording reads this,
     * so MediaCodec recordings never count as recording.
     */
    EventListener encodeListener = null;

    class EncodeCompletedHandler extends EventListener {

        @Override
        public boolean onEvent(Event event) {
            FFmpegEncodeCompletedEvent completeEvent = (FFmpegEncodeCompletedEvent) event;
            // Delivers the encoded path, then unregisters itself and clears the field so
            // isRecording turns false.
            callback.onRecordFinished(completeEvent.outputPath);
            EventBus.getInstance().unregister("FFmpegEncodeCompletedEvent", encodeListener);
            encodeListener = null;
            return true;
        }
    }

    /**
     * Drops the completion listener; a completion event that arrives afterwards no longer reaches
     * onRecordFinished.
     */
    public void onPause() {
        EventBus.getInstance().unregister("FFmpegEncodeCompletedEvent", encodeListener);
        encodeListener = null;
    }

    private VideoRecorder createFfmpegRecorder(File file, FuCameraCore cameraCore,
                                   int videoWidth, int videoHeight, int srcDataWidth, int srcDataHeight,
                                   int filterId) {
        String mCurrentBgmPath = AppContext.getInstance().getAccount().getSettings().
                getString(20080, "default");
        // Settings key 20080 holds the watermark ("default", a file name, or "empty" for none).
        if (!StringUtils.isEmpty(mCurrentBgmPath) && !"empty".equals(mCurrentBgmPath)) {
            // Only switches bgm on; a blank or "empty" setting leaves the callback untouched.
            callback.setBgmEnabled(true);
        }
        // Registered before the recorder is built; if building fails, the onPause call below
        // removes it again.
        encodeListener = new EncodeCompletedHandler();
        EventBus.getInstance().register("FFmpegEncodeCompletedEvent", encodeListener);

        VideoRecorder recorder = null;
        try {
            recorder = new FfmpegRecorder(
                    file, getVideoCodec(cameraCore),
                    videoWidth, videoHeight,
                    srcDataWidth, srcDataHeight,
                    30, filterId, mCurrentBgmPath, null);
        } catch (IOException e) {
            // An IOException here is only printed; the null recorder then triggers onPause.
            e.printStackTrace();
        } catch (AudioUninitializedException e) {
            Logger.e("RecorderController",
                    "AudioUninitializedException on startRecord " + e.getMessage());
            cameraCore.stopRecord();
            callback.onFfmpegError(e);
        }
        if (recorder == null) {
            onPause();
        }

        return recorder;
    }

    private VideoRecorder createRecorder(File file, FuCameraCore cameraCore,
                             int videoWidth, int videoHeight, int srcDataWidth, int srcDataHeight,
                             int filterId, boolean initAudio) {
        // Any non-zero value of setting 51 becomes 1.
        int audioFlag = AppContext.getInstance().getSettings().getInt(51, 0) == 0 ? 0 : 1;

        VideoRecorder recorder = null;
        try {
            recorder = new MediaCodecRecorder(
                    file, videoWidth, videoHeight,
                    srcDataWidth, srcDataHeight, getVideoCodec(cameraCore),
                    30, null, false, initAudio,
                    false, audioFlag,
                    RecordConfig.SourceType.VIDEO);
            String mCurrentBgmPath = AppContext.getInstance().getAccount().getSettings().
                    getString(20080, "default");
            if (!StringUtils.isEmpty(mCurrentBgmPath) && !"empty".equals(mCurrentBgmPath)) {
                // The orientation's int is divided by 90 with integer division, so 270 gives 3.
                recorder.addFilter(new WatermarkFilter(mCurrentBgmPath, getVideoCodec(cameraCore).asInt() / 90));
                callback.setBgmEnabled(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e("RecorderController",
                    "AudioUninitializedException on startRecord " + e.getMessage());
            cameraCore.stopRecord();
            callback.onRecorderError(e);
        } catch (Throwable e) {
            Logger.e("RecorderController",
                    "Exception occurred on startRecord, use use ffmpeg next time: " + e.getMessage());
            CompatConfig.encoderConfig.useFfmpeg = true;
            cameraCore.stopRecord();
            callback.onRecorderError(e);
            // recorder is non-null here only when the failure came after the constructor returned,
            // while adding the watermark; only then is the size reported.
            if (recorder != null) {
                Point point = ((MediaCodecRecorder) recorder).getVideoSize();
                RecorderReporter.INSTANCE.reportError(point.x, point.y,
                        "configure",
                        e.getClass().getName(),
                        e.getMessage());
            }
        }
        return recorder;
    }

    public String stopRecord(CameraDisplayView cameraDisplayView, String result) {
        // Without a view, core or recorder, the caller's result comes back unchanged.
        if (cameraDisplayView != null && cameraDisplayView.getFuCameraCore() != null) {
            if (recorder != null) {
                File file = recorder.getOutputFile();
                try {
                    cameraDisplayView.getFuCameraCore().stopRecord();
                    Logger.i("RecorderController", "stop record by stopRecord");
                    // result changes only if the core stops without throwing and the recorder has
                    // a file.
                    if (file != null) {
                        result = file.toString();
                    }
                    Logger.i("RecorderController", "record path is " + result);
                } catch (Exception e) {
                    Logger.e("RecorderController", "stop recorder failed" + e.getMessage());
                }
            }
        }

        return result;
    }

    public CameraOrientation getVideoCodec(FuCameraCore cameraCore) {
        CaptureResult result = cameraCore.getCamera().getCaptureResult();
        // Falls back to 0 when the camera has no capture result yet.
        int rotation = 0;
        if (result != null) {
            rotation = result.rotation;
        }

        return CameraOrientation.fromValue(rotation);
    }

    /**
     * True only for an FFmpeg recording that has not yet finished encoding or been paused.
     */
    public boolean isRecording() {
        return encodeListener != null;
    }

    /**
     * onRecordError comes from startRecord's own catches, onFfmpegError and onRecorderError from
     * building the respective recorder, and onRecordFinished from the FFmpeg completion event.
     */
    public interface RecorderCallback {

        void setBgmEnabled(boolean ret);

        void onRecordFinished(String path);

        void onRecordError(Throwable t);

        void onFfmpegError(Throwable t);

        void onRecorderError(Throwable t);
    }
}
