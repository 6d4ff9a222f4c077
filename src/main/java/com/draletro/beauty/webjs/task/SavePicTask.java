/*
 * Saves an image named by a web page into the save directory as a JPEG whose file name is a hash
 * of the source string. A source starting with "http" is downloaded with Glide; any other source
 * is decoded as base64 on an AsyncTask. If the target file already exists, the task succeeds at
 * once. Completed saves go through end(), which informs the listener and reports a save event on
 * success. Unless the task was cancelled, end() also shows a result toast.
 */
package com.draletro.beauty.webjs.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lemon.faceu.common.bitmap.BitmapUtil;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.reporting.event.EventChannel;
import com.draletro.beauty.stats.EventReporter;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.io.File;

import org.json.JSONObject;

public class SavePicTask extends BaseTask {

    /**
     * Kept so that cancel can detach the background task from this object.
     */
    private SavePicAsyncTask saveTask;
    private SaveParams params;
    /**
     * Set by cancel; end reads it only to decide whether to show the toast.
     */
    private boolean cancelled = false;

    public SavePicTask(Activity activity, TaskListener listener) {
        super(activity, listener);
    }

    @Override
    public void setParams(String params) {
        this.params = new SaveParams();
        try {
            JSONObject paramsJson = new JSONObject(params);
            // getString throws on a missing fileName, leaving params null so execute fails at
            // once.
            this.params.fileName = paramsJson.getString("fileName");
        } catch (Exception e) {
            Logger.e("SavePicTask", "parse SaveParams exception", e);
            this.params = null;
        }
    }

    @Override
    public void execute() {
        // Invalid input reports failure to the listener directly, with no report event and no
        // toast.
        if(params == null || StringUtils.isEmpty(params.fileName)) {
            if(listener != null) {
                listener.onTaskFinished(false, SavePicTask.this);
            }
            return;
        }

        // Hashing the source gives a stable file name, so saving the same source twice finds the
        // file at the next check and succeeds without reloading.
        String name = DeviceInfo.hash(params.fileName);
        final String filePath = buildFilePath(name);
        if(new File(filePath).exists()) {
            end(true);
        } else {
            if(params.fileName.startsWith("http")) {
                Glide.with(activity)
                        .asBitmap()
                        .load(params.fileName)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                // The file is scanned into MediaStore only after a successful
                                // write.
                                final boolean success = BitmapUtil.saveBitmap(bitmap, new File(filePath), Bitmap.CompressFormat.JPEG);
                                if (success) {
                                    IOUtil.scanFileToMediaStore(AppContext.getInstance().getContext(), filePath);
                                }
                                end(success);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                end(false);
                            }
                        });
            } else {
                // load bitmap
                saveTask = new SavePicAsyncTask(this);
                // params[0] is the source string and params[1] the target path, matching how
                // doInBackground reads them.
                saveTask.execute(params.fileName, buildFilePath(name));
            }

        }
    }

    private String buildFilePath(String name) {
        String saveDir = IOUtil.getSaveDir(false);
        StringUtils.ensureDir(saveDir);
        StringBuilder sb = new StringBuilder();
        sb.append(saveDir).append("/").append(name).append(".jpg");
        return sb.toString();
    }

    private void end(final boolean success) {
        if(listener != null) {
            listener.onTaskFinished(success, this);
        }

        if(success) {
            EventReporter.report("save_h5_picture", EventChannel.TOUTIAO);
        }
        // toast
        if(!cancelled) {
            // Posting to the main looper keeps the toast on the UI thread whichever callback
            // called end; the isFinishing check skips it for a closing activity.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(activity!=null && !activity.isFinishing()) {
                        String msg = success ? activity.getString(R.string.str_save_file_success) : activity.getString(R.string.str_save_file_failed);
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
        if(saveTask != null) {
            saveTask.finish();
        }
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public boolean isSameTask(BaseTask other) {
        if(other instanceof SavePicTask) {
            SavePicTask otherSavePicTask = (SavePicTask) other;
            // Two save tasks match only when both parsed their parameters and name the same
            // source.
            return params != null && otherSavePicTask.params != null && params.fileName.equals(otherSavePicTask.params.fileName);
        } else {
            return false;
        }
    }

    static class SaveParams {
        String fileName;
    }

    /**
     * Static nested task that holds an explicit owner reference, which finish clears.
     */
    private static class SavePicAsyncTask extends AsyncTask<String, Void, Boolean> {

        private SavePicTask savePicTask;

        SavePicAsyncTask(SavePicTask savePicTask) {
            this.savePicTask = savePicTask;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... params) {
            final String base64 = params[0];
            final String saveFilePath = params[1];
            // Decoding and writing run on the background thread; the result comes back to
            // onPostExecute on the main thread.
            Bitmap bitmap = BitmapUtil.decodeBase64Bitmap(base64);
            File saveFile = new File(saveFilePath);
            boolean success = BitmapUtil.saveBitmap(bitmap, saveFile, Bitmap.CompressFormat.JPEG);
            if(success) {
                IOUtil.scanFileToMediaStore(AppContext.getInstance().getContext(), saveFilePath);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean saveSuccess = result;
            if(savePicTask!=null) {
                savePicTask.end(saveSuccess);
            }
        }

        public void finish() {
            savePicTask = null;
        }
    }
}
