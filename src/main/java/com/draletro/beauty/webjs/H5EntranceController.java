/*
 * Holds the ordered entrance entries, the index of the one shown now, and an optional survey entry
 * kept at position 0. The singleton's constructor reads the entries, survey URL and survey icon
 * from settings. It adds the survey only within a day of first launch and before the camera has
 * been entered, then parses the entries and posts the ready event. List edits are queued on one
 * main-looper handler and apply in call order. onShowNext advances the index and drops the survey
 * once it lapses.
 */
package com.draletro.beauty.webjs;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.reporting.event.EventChannel;
import com.draletro.beauty.stats.EventReporter;
import com.draletro.beauty.webjs.event.H5EntranceDataOkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class H5EntranceController {

    private List<H5EntranceItem> entries;
    private int currentIndex = 0;
    /**
     * Jump URL that identifies the survey entry. It is set at once in setSurveyEntrance, before
     * that method's queued insert runs, and emptied when onShowNext drops the survey.
     */
    private String surveyUrl = "";

    /**
     * Queued runnables run in post order, so in the constructor the survey insert comes before the
     * reset: [] becomes [S], then [S, A, B] after parsing A and B.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private H5EntranceController() {
        String entryJson = AppContext.getInstance().getSettings().getString("sys_h5_entrance_json_array_string", "[]");
        String surveyUrl = AppContext.getInstance().getSettings().getString("sys_h5_survey_url_string", "");
        String surveyImg = AppContext.getInstance().getSettings().getString("sys_h5_survey_icon_string", "");
        entries = new ArrayList<>();
        boolean needPostEvent = false;
        boolean enteredCamera = AppContext.getInstance().hasEnteredCamera();
        if(!isDayExpired() && !enteredCamera){
            setSurveyEntrance(surveyImg, surveyUrl);
            needPostEvent = true;
        }
        try {
            JSONArray entriesArray = new JSONArray(entryJson);
            resetData(entriesArray);
            // informSetup is true here, so the index reset and event happen whatever needPostEvent
            // holds; a malformed setting throws at the JSONArray constructor and skips both.
            postDataReady(needPostEvent, true);
        } catch (JSONException e){
            Logger.w("H5EntranceController", "H5EntranceController: ", e);
        }
    }

    public static H5EntranceController getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Parses on the calling thread and swaps the list on the handler, keeping the first entry if
     * its jump URL is the survey's. A non-object element or a missing key stops parsing at that
     * element, yet the elements before it are still applied. A null array changes nothing.
     */
    public void resetData(JSONArray entriesArray) {
        if(entriesArray == null) {
            return;
        }
        final List<H5EntranceItem> newEntries = new ArrayList<>();
        try {
            for(int i = 0; i < entriesArray.length(); ++i) {
                JSONObject entryObj = entriesArray.getJSONObject(i);
                if(entryObj != null){
                    newEntries.add(new H5EntranceItem(entryObj.getString("image_url"),
                            entryObj.getString("jump_url"), entryObj.getString("project"),
                            entryObj.getInt("weight")));
                }
            }
        } catch (JSONException e) {
            Logger.w("H5EntranceController", "resetData: ", e);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                H5EntranceItem survey = entries.size()>0 && surveyUrl.equals(entries.get(0).getJumpUrl()) ? entries.get(0) : null;
                entries.clear();
                if(survey != null) {
                    entries.add(survey);
                }
                entries.addAll(newEntries);
            }
        });
    }

    public void setSurveyEntrance(final String surveyImg, final String surveyUrl) {
        if(!TextUtils.isEmpty(surveyImg) && !TextUtils.isEmpty(surveyUrl)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(entries.size() > 0) {
                        entries.set(0, new H5EntranceItem(surveyImg, surveyUrl, "wenjuandiaocha", 0));
                    } else {
                        entries.add(new H5EntranceItem(surveyImg, surveyUrl, "wenjuandiaocha", 0));
                    }
                }
            });
            this.surveyUrl = surveyUrl;
        }
    }

    /**
     * Either flag queues the index reset and posts the event right away from the calling thread,
     * without waiting for the queued reset to run.
     */
    public void postDataReady(boolean reset, boolean informSetup) {
        if(reset || informSetup) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    currentIndex = 0;
                }
            });
            H5EntranceDataOkEvent event = new H5EntranceDataOkEvent();
            EventBus.getInstance().post(event);
        }
    }

    /**
     * Example: entries [S, A], index 0. While the survey is valid, ++ then -- keeps index 0, so S
     * stays shown. Once a day has passed or the camera was entered, S is removed, the index
     * returns to 0 and A is shown. An index past the end wraps to 0.
     */
    public void onShowNext() {
        ++currentIndex;
        if(entries.size() > 0){
            if(surveyUrl.equals(entries.get(0).getJumpUrl())) {
                boolean enteredCamera = AppContext.getInstance().hasEnteredCamera();
                if(isDayExpired() || enteredCamera) {
                    entries.remove(0);
                    surveyUrl = "";
                }
                --currentIndex;
            }
        }
        if(currentIndex >= entries.size()) {
            currentIndex = 0;
        }
        reportEvent("show_h5_option");
    }

    public boolean hasEntries() {
        return entries.size() > 0;
    }

    public String getCurrentImageUrl() {
        return entries.size() > currentIndex? entries.get(currentIndex).getImageUrl() : "";
    }

    public String getCurrentJumpUrl() {
        return entries.size() > currentIndex? entries.get(currentIndex).getJumpUrl() : "";
    }

    public String getCurrentProject() {
        return entries.size() > currentIndex? entries.get(currentIndex).getProject() : "";
    }

    public void reportEvent(String event) {
        Logger.i("H5EntranceController", String.format("start reportEvent eventId:%s, project:%s",
                event, getCurrentProject()));
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("url", getCurrentJumpUrl());
        params.put("project", getCurrentProject());
        EventReporter.report(event, params, EventChannel.TOUTIAO);
    }

    // 当前入口是否为问卷调查
    public boolean isSurveyShown() {
        return surveyUrl.equals(getCurrentJumpUrl());
    }

    /**
     * True once first launch is more than 86,400,000 ms (24 hours) away in either direction;
     * Math.abs makes a clock set backwards count too.
     */
    public boolean isDayExpired() {
        return Math.abs(AppContext.getInstance().getFirstLaunchTime() - System.currentTimeMillis()) > 24 * 3600 * 1000;
    }

    /**
     * Holder class: the instance is built on the first getInstance call, and class initialization
     * guards that across threads.
     */
    private static class SingletonHolder {
        public static final H5EntranceController instance = new H5EntranceController();
    }
}
