/*
 * Runs one FFmpeg job that applies a mask image to a video at a given size and rotation, and
 * reports back through the EffectComposer listener. start() cancels any previous run, deletes a
 * stale mask file and subscribes to an Observable built from maskTask. The task writes the mask
 * bitmap to maskPath, submits the job and turns its callback into onNext or onError. Work runs on
 * the io scheduler, and the listener is called on the Android main thread.
 */
package com.lemon.faceu.common.ffmpeg;

import android.graphics.Bitmap;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.lemon.faceu.common.bitmap.BitmapUtil;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.bitmap.ObservableTask;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.openglfilter.composer.EffectComposer;

import java.io.File;

/**
 * 通过FFmpeg用遮罩图片处理视频
 */
public class MaskVideoComposer implements EffectComposer {
    /**
     * 结果回调监听器
     */
    private Listener listener;

    /**
     * Subscription of the current run; stop() disposes and clears it.
     */
    private Disposable disposable;
    private String sourcePath;
    private Bitmap maskBitmap;
    private int mWidth;
    private int mHeight;
    private int angle;
    private String outputPath;
    private static final String storageDir = AppConfig.rootDir;
    private boolean keepAudio;
    /**
     * Both paths are fixed per instance from generated names under AppConfig.rootDir.
     */
    private String maskPath;
    private String palettePath;


    private ObservableTask<Boolean> maskTask = new ObservableTask<Boolean>() {
        private String taskId;

        @Override
        public void execute() {
            FFmpegTaskManager ffmpegTask = FFmpegTaskManager.getInstance();
            // The mask PNG is written only when a bitmap exists and the file is absent; the second
            // check under the task's own lock keeps concurrent executes from writing it twice.
            if (maskBitmap != null && !IOUtil.fileExists(maskPath)) {
                synchronized (this) {
                    if (!IOUtil.fileExists(maskPath)) {
                        BitmapUtil.saveBitmap(maskBitmap, new File(maskPath), Bitmap.CompressFormat.PNG);
                    }
                }
            }
            // Without a bitmap, null is passed as the mask path.
            taskId = ffmpegTask.submit(sourcePath, maskBitmap != null ? maskPath : null, 0, -1, mWidth, mHeight, angle, outputPath, keepAudio,
                    new FFmpegTaskManager.Callback() {
                        @Override
                        public void onSuccess() {
                            onNext(true);
                            // The mask file is removed after either outcome, so each run writes it
                            // again.
                            IOUtil.deleteFile(maskPath);
                        }

                        @Override
                        public void onFailure() {
                            IOUtil.deleteFile(maskPath);
                            onError(new IllegalStateException("cannot get jpgs from video"));
                        }
                    });
        }

        @Override
        public void cancel() {
            FFmpegTaskManager ffmpegTask = FFmpegTaskManager.getInstance();
            // Cancels the job by the id saved in execute.
            ffmpegTask.cancel(taskId);
        }
    };

    public MaskVideoComposer(String sourcePath, Bitmap maskBitmap, int width, int height, int rotation,
                             String outputPath, boolean keepAudio) {
        this.sourcePath = sourcePath;
        this.mWidth = width;
        this.mHeight = height;
        this.angle = rotation;
        this.outputPath = outputPath;
        this.maskBitmap = maskBitmap;
        this.keepAudio = keepAudio;
        this.palettePath = storageDir + "/" + IOUtil.generateBeautyFileName() + "_palette.png";
        this.maskPath = storageDir + "/" + IOUtil.generateBeautyFileName() + "_mask.png";
    }

    public MaskVideoComposer(String sourcePath, Bitmap maskBitmap, String outputPath, boolean keepAudio) {
        // Defaults to a 240x240 output and rotation -1.
        this(sourcePath, maskBitmap, 240, 240, -1, outputPath, keepAudio);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        stop();
        startMask();
    }

    private void startMask() {
        // clear any stale mask file
        IOUtil.deleteFile(maskPath);
        Consumer<Boolean> onSuccessConsumer = new Consumer<Boolean>() {

            @Override
            public void accept(Boolean result) throws Exception {
                handleResult(result);
            }

            // Both consumers delete the palette file before notifying the listener, and onFinally
            // deletes it again on termination or disposal.
            public void handleResult(Boolean result) {
                deletePalette();
                if (listener != null) {
                    listener.onComplete(outputPath);
                }
            }
        };
        Consumer<Throwable> onErrorConsumer = new Consumer<Throwable>() {

            @Override
            public void accept(Throwable error) throws Exception {
                handleError(error);
            }

            public void handleError(Throwable e) {
                deletePalette();
                if (listener != null) {
                    listener.onFailure();
                }
            }
        };
        Action onFinally = new Action() {

            @Override
            public void run() {
                deletePalette();
            }
        };
        // doFinally sits before observeOn, so it runs on the upstream thread, while the consumers
        // run on the main thread.
        disposable = createSource()
                .subscribeOn(Schedulers.io())
                .doFinally(onFinally)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccessConsumer, onErrorConsumer);
    }

    private void deletePalette() {
        IOUtil.deleteFile(palettePath);
    }

    @Override
    public void stop() {
        if (disposable != null) {
            // Only the subscription is disposed here; this method does not call FFmpegTaskManager
            // itself.
            disposable.dispose();
            disposable = null;
        }
    }

    private Observable<Boolean> createSource() {
        return ObservableTask.toSource(maskTask);
    }

}
