/*
 * Builds a global-config HTTP request for the sections chosen by a bit mask, queues it, and
 * applies the reply to app settings. requestConfig stores the mask in mType. It asks for "appcfg"
 * when bit 2 is set and for "upgrade" when bit 256 or 512 is set, and adds the account's uid and
 * token or empty strings. The scene queue then calls back onSceneSuccess or onSceneFailed on this
 * same object. Success reads mType again to decide which sections must be present, so the mask in
 * force when the reply arrives decides what is parsed. Upgrade data goes to the callback from
 * setCallback when one is set, otherwise to UpgradeHelper.
 */
package com.draletro.beauty.config;

import android.text.TextUtils;

import com.lemon.faceu.common.constants.UrlConstants;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.net.HttpScene;
import com.lemon.faceu.common.upgrade.UpgradeHelper;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.upgrade.UpgradeChecker;
import com.draletro.beauty.webjs.H5EntranceController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GlobalConfigScene implements HttpScene.Callback {
    /**
     * When null, upgrade data is passed to UpgradeHelper and failures reach no one.
     */
    private UpgradeChecker.Callback callback;
    /**
     * Bit mask where 2 selects the appcfg section and 256 or 512 (mask 768) selects the upgrade
     * section; it is set by requestConfig and read again when the reply comes.
     */
    int mType = 0;

    public void requestConfig(int type) {
        this.mType = type;
        JSONObject request = new JSONObject();
        try {
            JSONArray configTypes = new JSONArray();
            // Example: type 2 sends one appcfg entry, 256 sends only upgrade, 258 sends both, and
            // 0 sends an empty cts array.
            if ((this.mType & 2) != 0) {
                JSONObject appConfigType = new JSONObject();
                appConfigType.put("ct", "appcfg");
                appConfigType.put("cv", 0);
                configTypes.put(appConfigType);
            }
            if ((this.mType & 768) != 0) {
                JSONObject upgradeType = new JSONObject();
                upgradeType.put("ct", "upgrade");
                upgradeType.put("cv", 0);
                configTypes.put(upgradeType);
            }
            request.put("cts", configTypes);
            // Without an account both keys are still sent, as empty strings.
            if (AppContext.getInstance().getAccount() == null) {
                request.put("uid", "");
                request.put("token", "");
            } else {
                String uid = AppContext.getInstance().getAccount().getUid();
                String token = AppContext.getInstance().getAccount().getToken();
                // TextUtils.isEmpty is also true for null, and org.json drops a key put with null,
                // so this keeps uid present in the request.
                if (TextUtils.isEmpty(uid)) {
                    uid = "";
                }
                request.put("uid", uid);
                if (TextUtils.isEmpty(token)) {
                    token = "";
                }
                request.put("token", token);
            }
        } catch (JSONException e) {
            // The request is still built and queued below with whatever keys were added before the
            // exception.
            Logger.e("HttpSceneGlobalconfig", "gen datas error %s", e.toString());
        }
        HttpScene scene = new HttpScene(UrlConstants.GLOBAL_CONFIG_URL, request, null);
        // Passing this as the callback routes the reply to onSceneSuccess or onSceneFailed.
        AppContext.getInstance().getSceneQueue().enqueue(scene, this);
    }

    /**
     * Each missing node calls onSceneFailed, so the callback hears false once for one failure.
     */
    @Override
    public void onSceneSuccess(HttpScene scene, JSONObject response) {
        // Nodes are checked from the outside in: data, then config_map, then each requested
        // section. An early miss returns before any setting is written.
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            Logger.e("HttpSceneGlobalconfig", "can't get data obj");
            onSceneFailed(scene, response);
            return;
        }
        Logger.d("HttpSceneGlobalconfig", data.toString());
        Logger.i("HttpSceneGlobalconfig", "scene ret %s", data.optString("ret", ""));
        JSONObject configMap = data.optJSONObject("config_map");
        if (configMap == null) {
            Logger.e("HttpSceneGlobalconfig", "can't get config_map");
            onSceneFailed(scene, response);
            return;
        }
        // A missing appcfg or cd returns here, skipping the upgrade section and the flush at the
        // end.
        if ((this.mType & 2) != 0) {
            JSONObject appConfig = configMap.optJSONObject("appcfg");
            if (appConfig == null) {
                Logger.e("HttpSceneGlobalconfig", "can't get appCfg");
                onSceneFailed(scene, response);
                return;
            }
            JSONObject appConfigData = appConfig.optJSONObject("cd");
            if (appConfigData == null) {
                Logger.e("HttpSceneGlobalconfig", "can't get appCfg cd");
                onSceneFailed(scene, response);
                return;
            }
            // Key 21011 holds the feedback URL that ScoreGuide.openFeedbackPage opens; optString
            // gives "" when the field is absent.
            String feedbackUrl = appConfigData.optString("feedback_url");
            AppContext.getInstance().getSettings().setString(21011, feedbackUrl);
            int hqTakePictureClose = appConfigData.optInt("hq_takepicture_close_after_132", 0);
            AppContext.getInstance().getSettings().setInt("sys.hqtakepicture.close", hqTakePictureClose);
            String shareUrl = appConfigData.optString("share_url", "");
            AppContext.getInstance().getSettings().setString(10014, shareUrl);
            int pictureYuvOpen = appConfigData.optInt("picture_yuv_open", 0);
            AppContext.getInstance().getSettings().setInt("sys.picture.yuv.OPEN", pictureYuvOpen);
            // Both handlers run first so postDataReady receives both change flags together.
            boolean surveyChanged = handleNewUserSurvey(appConfigData);
            boolean jumpListChanged = handleH5JumpList(appConfigData);
            H5EntranceController.getInstance().postDataReady(surveyChanged, jumpListChanged);
            int highModel = 0;
            // optString turns a JSON boolean true into "true", so either form gives 1; absence or
            // any other value gives 0.
            if (appConfigData.optString("android_beauty_flag", "false").equals("true")) {
                highModel = 1;
            }
            AppContext.getInstance().getSettings().setInt("sys_is_high_model", highModel);
        }
        // Unlike appcfg, failures here do not return, so the flush below still runs and saves the
        // appcfg settings.
        if ((this.mType & 768) != 0) {
            JSONObject upgrade = configMap.optJSONObject("upgrade");
            if (upgrade == null) {
                Logger.e("HttpSceneGlobalconfig", "can't get upgrade");
                onSceneFailed(scene, response);
            } else {
                Logger.d("HttpSceneGlobalconfig", "upgrade:" + upgrade.toString());
                JSONObject upgradeData = upgrade.optJSONObject("cd");
                // A cd node whose content is missing or empty counts as a failure too.
                if (upgradeData == null || TextUtils.isEmpty(upgradeData.optString("content"))) {
                    Logger.e("HttpSceneGlobalconfig", "can't get appCfg cd");
                    onSceneFailed(scene, response);
                } else if (this.callback == null) {
                    UpgradeHelper.handleUpgradeInfo(upgradeData);
                } else {
                    this.callback.onResult(true, upgradeData);
                }
            }
        }
        // Persists every setting written above in this call.
        AppContext.getInstance().getSettings().flush();
    }

    /**
     * Silent when no callback is set.
     */
    private void notifyFailure() {
        if (this.callback != null) {
            this.callback.onResult(false, null);
        }
    }

    @Override
    public void onSceneFailed(HttpScene scene, JSONObject response) {
        Logger.e("HttpSceneGlobalconfig", "onSceneFailed");
        notifyFailure();
    }

    /**
     * Must be set before the reply arrives for the result to reach this callback.
     */
    public void setCallback(UpgradeChecker.Callback callback) {
        this.callback = callback;
    }

    // Offers the survey entrance only to users within a day of the recorded time, and only once.
    private boolean handleNewUserSurvey(JSONObject config) {
        long firstLaunchTime = AppContext.getInstance().getFirstLaunchTime();
        // 86400000 ms is 24 hours, and abs also accepts a clock up to a day before the launch
        // time. Example: launched 23 hours ago counts as new, 25 hours ago does not. A launch time
        // of 0 counts as not new.
        boolean isNewUser = firstLaunchTime != 0 && Math.abs(System.currentTimeMillis() - firstLaunchTime) <= 86400000;
        // A stored survey URL means the entrance was already offered, so a later config never
        // re-offers it.
        if (!TextUtils.isEmpty(AppContext.getInstance().getSettings().getString("sys_h5_survey_url_string", "")) || !isNewUser) {
            return false;
        }
        String imageUrl = config.optString("new_user_survey_image_url");
        String linkUrl = config.optString("new_user_survey_link_url");
        // Without a link nothing is stored; an empty image URL is still stored and used.
        if (TextUtils.isEmpty(linkUrl)) {
            return false;
        }
        AppContext.getInstance().getSettings().setString("sys_h5_survey_url_string", linkUrl);
        AppContext.getInstance().getSettings().setString("sys_h5_survey_icon_string", imageUrl);
        H5EntranceController.getInstance().setSurveyEntrance(imageUrl, linkUrl);
        return true;
    }

    /**
     * The serialized array is compared with the stored copy. It returns true only when they
     * differ, after saving the new copy and resetting the controller. If the field is absent, the
     * stored list and the controller are left as they are.
     */
    private boolean handleH5JumpList(JSONObject config) {
        JSONArray jumpList = config.optJSONArray("h5_jump_list_android");
        if (jumpList != null) {
            String jumpListString = jumpList.toString();
            if (!jumpListString.equals(AppContext.getInstance().getSettings().getString("sys_h5_entrance_json_array_string", ""))) {
                AppContext.getInstance().getSettings().setString("sys_h5_entrance_json_array_string", jumpListString);
                H5EntranceController.getInstance().resetData(jumpList);
                return true;
            }
            return false;
        }
        return false;
    }
}
