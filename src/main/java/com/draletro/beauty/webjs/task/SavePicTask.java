package com.draletro.beauty.webjs.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.b.a.g.a.f_2;
import com.b.a.g.b.b_2;
import com.lemon.faceu.common.bitmap.BitmapUtil;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.statistics.report.EventChannel;
import com.draletro.beauty.statistics.report.EventReporter;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.io.File;

import org.json.JSONObject;

public class SavePicTask extends BaseTask {

    private SavePicAsyncTask saveTask;
    private SaveParams params;
    private boolean cancelled = false;

    public SavePicTask(Activity activity, TaskListener listener) {
        super(activity, listener);
    }

    @Override
    public void setParams(String params) {
        this.params = new SaveParams();
        try {
            JSONObject paramsJson = new JSONObject(params);
            this.params.fileName = paramsJson.getString("fileName");
        } catch (Exception e) {
            Logger.e("SavePicTask", "parse SaveParams exception", e);
            this.params = null;
        }
    }

    @Override
    public void execute() {
        if(params == null || StringUtils.isNullOrEmpty(params.fileName)) {
            if(listener != null) {
                listener.onTaskFinished(false, SavePicTask.this);
            }
            return;
        }

        String name = DeviceInfo.hashName(params.fileName);
        final String filePath = buildFilePath(name);
        if(new File(filePath).exists()) {
            end(true);
        } else {
            if(params.fileName.startsWith("http")) {
                com.b.a.c_2.h(activity)
                        .oz()
                        .aj(params.fileName)
                        .b(new f_2<Bitmap>() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void a(Bitmap bitmap, b_2<? super Bitmap> transition) {
                                final boolean success = BitmapUtil.saveBitmap(bitmap, new File(filePath), Bitmap.CompressFormat.JPEG);
                                if (success) {
                                    IOUtil.scanFileToMediaStore(AppContext.getInstance().getContext(), filePath);
                                }
                                end(success);
                            }

                            @Override
                            public void w(Drawable errorDrawable) {
                                end(false);
                            }
                        });
            } else {
                // load bitmap
                saveTask = new SavePicAsyncTask(this);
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
            return params.fileName.equals(otherSavePicTask.params.fileName);
        } else {
            return false;
        }
    }

    static class SaveParams {
        String fileName;
    }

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
