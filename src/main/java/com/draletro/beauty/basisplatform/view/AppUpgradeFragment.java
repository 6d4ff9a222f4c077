/*
 * Reads the upgrade JSON from the arguments once in initView and binds the title, text and both
 * buttons. The confirm button starts a single download guarded by a flag. The download callbacks
 * either reset the button for a retry or pass the file path and md5 on for install. The listener
 * route leaves the fragment open, and the result route finishes it.
 */
package com.draletro.beauty.basisplatform.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.draletro.beauty.uimodule.fragment.FullScreenFragment;
import com.lemon.download.core.DownloadListener;
import com.lemon.download.core.DownloadManager;
import com.lemon.download.core.RouteException;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.upgrade.UpgradeHelper;
import com.lemon.faceu.sdk.utils.Logger;
import com.meiyanmeizhuangzipaixangji.com.R;

import org.json.JSONObject;

import java.io.File;

/**
 * The upgrade prompt over the camera page: the new version and what changed ("upgrade_arg", the
 * upgrade data of the global config), "upgrade" and "later". Upgrade downloads the package named
 * by "url" into the download dir and hands it on for install: to the UpgradeListener when one is
 * set, else as this fragment's result (extras upgrade_install_path / upgrade_install_md5).
 * "later" on a remind prompt (app_upgrade_type 3) may also turn the prompt off for good.
 */
public class AppUpgradeFragment extends FullScreenFragment {
    private static final String TAG = "AppUpgradeFragment";

    public interface UpgradeListener {
        void onInstall(String path, String md5);
    }

    /**
     * When set, it takes the finished download instead of the fragment result, and the fragment is
     * not finished on that path.
     */
    private UpgradeListener upgradeListener;
    private JSONObject upgradeData;
    private TextView confirmView;
    /**
     * Set while a download runs so repeat taps on confirm start nothing. onError and onComplete
     * both clear it.
     */
    private boolean downloading;

    public void setUpgradeListener(UpgradeListener listener) {
        this.upgradeListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_app_upgrade;
    }

    @Override
    protected int getBackgroundColor() {
        return R.color.upgrade_dim_bg;
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments or a missing key end up as an empty JSON object, so every optString
        // below yields an empty string.
        String info = args == null ? null : args.getString("upgrade_arg");
        try {
            upgradeData = new JSONObject(TextUtils.isEmpty(info) ? "{}" : info);
        } catch (Exception e) {
            Logger.e(TAG, "bad upgrade info: %s", info);
            upgradeData = new JSONObject();
        }
        ((TextView) view.findViewById(R.id.tv_upgrade_title)).setText(
                getString(R.string.str_upgrade_title, upgradeData.optString("version")));
        ((TextView) view.findViewById(R.id.tv_upgrade_content)).setText(upgradeData.optString("content"));
        confirmView = (TextView) view.findViewById(R.id.btn_upgrade_confirm);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload();
            }
        });
        view.findViewById(R.id.btn_upgrade_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void startDownload() {
        String url = upgradeData.optString("url");
        // Returns without any feedback when a download is already running or the data has no url.
        if (downloading || TextUtils.isEmpty(url)) {
            return;
        }
        downloading = true;
        confirmView.setText(R.string.str_upgrade_downloading);
        // optString gives an empty string when no md5 is given, and that value is passed on as it
        // is.
        final String md5 = upgradeData.optString("md5");
        // The file name comes from the version, e.g. version "2.1.0" gives upgrade_2.1.0.apk in
        // the download dir.
        final File apk = new File(AppConfig.downloadDir, "upgrade_" + upgradeData.optString("version") + ".apk");
        // Creates the download dir if needed before the file is written into it.
        apk.getParentFile().mkdirs();
        new DownloadManager(AppConfig.cacheDir, false, null).download(url, apk.getAbsolutePath(), true,
                new DownloadListener() {
                    @Override
                    public void onError(RouteException e) {
                        Logger.e(TAG, "upgrade download failed: " + e.getMessage());
                        // Clears the flag and restores the button label, so the user can tap
                        // confirm again to retry.
                        downloading = false;
                        if (confirmView != null) {
                            confirmView.setText(R.string.str_upgrade_now);
                        }
                    }

                    @Override
                    public void onProgress(long current, long total) {
                    }

                    @Override
                    public void onComplete(long elapsed, long size) {
                        // Cleared before handing on, so a listener that keeps the prompt open can
                        // start a new download.
                        downloading = false;
                        onDownloaded(apk.getAbsolutePath(), md5);
                    }
                });
    }

    private void onDownloaded(String path, String md5) {
        if (upgradeListener != null) {
            upgradeListener.onInstall(path, md5);
            return;
        }
        Bundle result = new Bundle();
        result.putString("upgrade_install_path", path);
        result.putString("upgrade_install_md5", md5);
        // -1 is the same value as Activity.RESULT_OK, and the extras carry where the package was
        // saved and its md5.
        setResultWithData(-1, result);
        finish();
    }
}
