/*
 * Shares an image named by a web page through a ShareItemsLayout panel. execute validates the
 * parameters, gives the layout a Bundle of share data, opens the panel on a WebJSActivity and
 * calls loadAndShare. loadAndShare makes sure a local JPEG exists in the share directory, named by
 * a hash of the source. It reuses an existing file, downloads a source starting with "http"
 * through Glide, or decodes any other source as base64 on an AsyncTask. The layout then drives the
 * flow through shareItemsListener: it asks for the picture path, reads error text and hands back a
 * Uri to share.
 */
package com.draletro.beauty.webjs.task;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lemon.faceu.common.bitmap.BitmapUtil;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.share.UriShareLauncher;
import com.draletro.beauty.reporting.event.EventChannel;
import com.draletro.beauty.stats.EventReporter;
import com.draletro.beauty.uimodule.widget.ShareItemsLayout;
import com.draletro.beauty.webjs.WebJSActivity;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SharePicTask extends BaseTask{

    /**
     * Null after a parse failure; filePath is filled once a local copy has been written.
     */
    private ShareParams shareParams;
    private ShareItemsLayout shareLayout;
    private SharePicAsyncTask shareAsyncTask;
    /**
     * Failure text the layout reads through getErrorMsg; the failure callbacks set it.
     */
    private String shareErrorMsg;
    /**
     * True while a download or decode runs; onRequestSharePic checks it before starting another
     * load.
     */
    private boolean loading = false;
    private boolean cancelled = false;

    /**
     * The item tagged with the literal checked here gets a top margin of 2; every other item gets
     * 0.
     */
    private ShareItemsLayout.OnItemsClickEventListener itemsClickListener = new ShareItemsLayout.OnItemsClickEventListener() {
        @Override
        public int getFirstItemTopMargin(String itemTag) {
            if("weibo".equals(itemTag)) {
                return 2;
            } else {
                return 0;
            }
        }
    };

    /**
     * Finds or makes the local copy and passes its path to the layout. For an existing file the
     * path goes over at once, without setting shareParams.filePath.
     */
    private void loadAndShare() {
        String local = DeviceInfo.hash(shareParams.fileName);
        final String filePath = buildSharePath(local);
        if(new File(filePath).exists()) {
            shareLayout.setSharePicPath(filePath);
        } else {
            if(shareParams.fileName.startsWith("http")) {
                Glide.with(activity)
                        .asBitmap()
                        .load(shareParams.fileName)
                        .into(new SimpleTarget<Bitmap>() {

                            @Override
                            public void onStart() {
                                // Marks the load as running; the success and failure callbacks
                                // clear it.
                                loading = true;
                            }

                            @Override
                            public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                // Once the activity is finishing, the downloaded bitmap is dropped
                                // without touching the layout.
                                if(activity==null|| activity.isFinishing()) {
                                    return;
                                }
                                if(BitmapUtil.saveBitmap(bitmap, new File(filePath), Bitmap.CompressFormat.JPEG)) {
                                    // Stored so that a later onRequestSharePic passes the path
                                    // straight to the layout without reloading.
                                    shareParams.filePath = filePath;
                                    shareLayout.setSharePicPath(filePath);
                                } else {
                                    // A null path, together with the saved error text, marks a
                                    // failed save.
                                    shareLayout.setSharePicPath(null);
                                    shareErrorMsg = activity.getString(R.string.str_share_pic_failed);
                                }
                                loading = false;
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                if(activity==null|| activity.isFinishing()) {
                                    return;
                                }
                                // A failed download uses the no-network text; the layout path is
                                // left unchanged here.
                                shareErrorMsg = activity.getString(R.string.str_share_pic_no_net);
                                loading = false;
                            }
                        });
            } else {
                // load bitmap
                shareAsyncTask = new SharePicAsyncTask(SharePicTask.this);
                shareAsyncTask.execute(shareParams.fileName, filePath);
            }

        }
    }

    private ShareItemsLayout.OnShareItemsListener shareItemsListener = new ShareItemsLayout.OnShareItemsListener() {

        @Override
        public void onRequestSharePic() {
            // With no local copy yet, start a load unless one is running; otherwise reuse the
            // stored path.
            if(shareParams==null || StringUtils.isEmpty(shareParams.filePath)) {
                if(!loading) {
                    loadAndShare();
                }
            } else {
                shareLayout.setSharePicPath(shareParams.filePath);
            }
        }

        @Override
        public void onShareUri(Uri imageUri) {
            new UriShareLauncher(imageUri).launch(activity);
        }

        @Override
        public void showToast(String msg) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }

        @Override
        public String getErrorMsg() {
            return shareErrorMsg;
        }

        @Override
        public void onShareSuccess(String platformName) {

        }

        @Override
        public void onShareFailed(String platformName) {

        }

        @Override
        public void onShareItemClick(String where) {
            if(!StringUtils.isEmpty(where)) {
                // Only a non-empty location is reported, under the key shared_where with the value
                // prefixed by share_, so "link" becomes "share_link".
                reportShare("share_h5_social_media", "shared_where", "share_" + where);
            }
        }
    };

    /**
     * Registers both layout listeners, so the layout calls back into this task from then on.
     */
    public SharePicTask(WebJSActivity activity, ShareItemsLayout shareLayout, TaskListener listener) {
        super(activity, listener);
        this.shareLayout = shareLayout;
        this.shareLayout.setOnShareItemsListener(shareItemsListener);
        this.shareLayout.setOnItemsClickEventListener(itemsClickListener);
    }

    @Override
    public void setParams(String params) {

        this.shareParams = new ShareParams();
        try {
            JSONObject paramsJson = new JSONObject(params);
            // optString returns "" for missing keys, so only malformed JSON nulls shareParams; a
            // missing fileName is caught in execute.
            this.shareParams.fileName = paramsJson.optString("fileName");
            this.shareParams.pageUrl = paramsJson.optString("pageUrl");
            this.shareParams.topic = paramsJson.optString("topic");
        } catch(Exception e) {
            Logger.e("ShareTask", "parseParams() exception", e);
            this.shareParams = null;
        }
    }

    @Override
    public void execute() {
        if(shareParams==null || StringUtils.isEmpty(shareParams.fileName)) {
            if(listener != null) {
                listener.onTaskFinished(false, SharePicTask.this);
            }
            return;
        }
        // Share data for the layout: the source string as the data path, plus the page URL, and
        // the topic as the title.
        Bundle msgBundle = new Bundle();
        msgBundle.putInt("key.share.key", 0);

        msgBundle.putInt("key.share.bit.all", 31);
        msgBundle.putString("key.share.data.path", shareParams.fileName);
        msgBundle.putString("key.share.data.url", shareParams.pageUrl);

        msgBundle.putString("key.share.data.title", shareParams.topic);

        shareLayout.setShareData(msgBundle);
        // The panel is opened only when the host is a WebJSActivity.
        if(activity instanceof WebJSActivity) {
            ((WebJSActivity) activity).toggleShare(true);
        }
        loadAndShare();
    }

    @Override
    public void cancel() {
        // Sets the flag, hides the panel and detaches the AsyncTask, so its background and
        // post-execute steps stop touching this task.
        cancelled = true;
        shareLayout.hide();
        if(shareAsyncTask != null) {
            shareAsyncTask.finish();
        }
    }

    @Override
    public int getType() {
        // Type 2 marks share tasks, 1 marks save tasks, and 0 marks the device-info and log tasks.
        return 2;
    }

    private String buildSharePath(String local) {
        String shareDir = AppConfig.shareDir;
        StringUtils.ensureDir(shareDir);
        StringBuilder sb = new StringBuilder();
        sb.append(shareDir).append("/").append(local).append(".jpg");
        return sb.toString();
    }

    @Override
    public boolean isSameTask(BaseTask other) {
        // Same task only when both parsed their parameters and name the same non-null source.
        return other instanceof SharePicTask && shareParams != null && ((SharePicTask) other).shareParams != null &&
                shareParams.fileName!=null && shareParams.fileName.equals(((SharePicTask) other).shareParams.fileName);
    }

    private static class SharePicAsyncTask extends AsyncTask<String, Void, Boolean> {

        SharePicTask owner;

        SharePicAsyncTask(SharePicTask shareTask) {
            this.owner = shareTask;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so loading is set before any work
            // starts.
            owner.loading = true;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            final String base64 = params[0];
            final String shareFilePath = params[1];
            Bitmap bitmap = BitmapUtil.decodeBase64Bitmap(base64);
            File shareFile = new File(shareFilePath);
            boolean success = BitmapUtil.saveBitmap(bitmap, shareFile, Bitmap.CompressFormat.JPEG);
            if(success) {
                if(owner!=null) {
                    // On success the path is recorded from the background thread, but only while
                    // the owner is still attached.
                    owner.shareParams.filePath = shareFilePath;
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Does nothing once cancel has detached the task or the activity is gone.
            if(owner==null || owner.activity==null) {
                return;
            }
            if(owner.activity.isFinishing()) {
                return;
            }
            owner.loading = false;
            if(result) {
                // A successful copy reaches the layout only if the task was not cancelled; a
                // failure records the error text and passes a null path.
                if(!owner.cancelled) {
                    owner.shareLayout.setSharePicPath(owner.shareParams.filePath);
                }
            } else {
                owner.shareErrorMsg = owner.activity.getString(R.string.str_share_pic_failed);
                owner.shareLayout.setSharePicPath(null);
            }
        }

        public void finish() {
            owner = null;
        }
    }

    /**
     * Sends the key and value as a one-entry map when the key is non-empty, and otherwise sends
     * the bare event.
     */
    private void reportShare(String eventName, String key, String value) {
        Map<String, String> params = null;
        if(!StringUtils.isEmpty(key)) {
            params = new HashMap<String, String>(1);
            params.put(key, value);
        }
        if(params != null) {
            EventReporter.report(eventName, params, EventChannel.TOUTIAO);
        } else {
            EventReporter.report(eventName, EventChannel.TOUTIAO);
        }
    }

    static class ShareParams {
        String fileName;
        String pageUrl;
        String topic;
        String filePath;//下载之后的图片路径
    }
}
