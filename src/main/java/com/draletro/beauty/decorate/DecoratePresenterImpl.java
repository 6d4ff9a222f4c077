/*
 * Turns the page state, plus the page arguments when there are any, into one flat JSON object of
 * report fields. A JSONException while filling is only logged, so callers always get an object
 * back, possibly only partly filled.
 */
package com.draletro.beauty.decorate;

import android.os.Bundle;

import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the decorate report data: what was made (video / picture / long video), how (music,
 * effect, direction) and where it came from.
 */
public class DecoratePresenterImpl implements DecoratePresenter {
    private static final String TAG = "DecoratePresenter";

    @Override
    public JSONObject collectBaseReportData(int type, Bundle pageArgs, DecorateState state) {
        JSONObject infos = new JSONObject();
        try {
            // Only type 1 reports as "save"; every other value, such as 0 or 3, reports as
            // "share".
            infos.put("action", type == 1 ? "save" : "share");
            // A long video wins over decorateType; otherwise decorateType 1 is "picture" and any
            // other value is "video".
            infos.put("content_type", state.isLongVideo ? "long_video" : (state.decorateType == 1 ? "picture" : "video"));
            infos.put("is_saved", state.isVideoSaved ? 1 : 0);
            // Without mix audio this is "none"; with it, a null tag is sent as an empty string.
            infos.put("music", state.hasMixAudio ? StringUtils.nullToEmpty(state.audioTag) : "none");
            infos.put("effect_id", state.effectId);
            infos.put("direction", state.phoneDirection);
            infos.put("enter_from", state.recordIntroFrom);
            // The field's key comes from the state itself, so it is skipped when that key is
            // empty, and it replaces any field already put under the same name.
            if (!StringUtils.isEmpty(state.faceLevelKey)) {
                infos.put(state.faceLevelKey, StringUtils.nullToEmpty(state.faceLevelValue));
            }
            // With null arguments, grid_id and is_gif are left out of the object rather than sent
            // as 0.
            if (pageArgs != null) {
                infos.put("grid_id", pageArgs.getInt("grid_id", 0));
                infos.put("is_gif", pageArgs.getBoolean("is_Gif", false) ? 1 : 0);
            }
        } catch (JSONException e) {
            // Fields put before the failure stay in the returned object.
            Logger.e(TAG, "collect report data failed", e);
        }
        return infos;
    }
}
