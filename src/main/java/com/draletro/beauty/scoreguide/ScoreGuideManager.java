/*
 * Records the days on which the app comes to the foreground, giving ScoreGuide its active-day
 * condition. A lazily created singleton: init subscribes to the foreground state on the main
 * thread and calls recordDailyActive on each true value. init first disposes of any earlier
 * subscription, so repeated calls keep only one. recordDailyActive keeps at most three day-start
 * timestamps in settings and stops once the user has scored or cancelled twice.
 */
package com.draletro.beauty.scoreguide;

import com.lemon.app.display.AppLifecycleTracker;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.core.InitComponent;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.Date;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class ScoreGuideManager implements InitComponent {
    /**
     * Held only in memory: it skips repeat work within one day of a process's life and starts at 0
     * after a restart.
     */
    private static long lastRecordedDay;
    private static ScoreGuideManager instance = null;
    private Disposable disposable;

    public static ScoreGuideManager getInstance() {
        if (instance == null) {
            instance = new ScoreGuideManager();
        }
        return instance;
    }

    @Override
    public void init() {
        // Disposing of the previous subscription keeps init from registering twice.
        stop();
        this.disposable = AppLifecycleTracker.INSTANCE.getForegroundState().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
            public void handleActiveState(Boolean bool) {
                if (bool.booleanValue()) {
                    ScoreGuideManager.this.recordDailyActive();
                } else {
                    ScoreGuideManager.this.onInactive();
                }
            }

            @Override
            public void accept(Boolean bool) throws Exception {
                handleActiveState(bool);
            }
        });
    }

    private void stop() {
        if (this.disposable != null) {
            this.disposable.dispose();
            this.disposable = null;
        }
    }

    // Keeps the last three active days as a comma separated list.
    private void recordDailyActive() {
        if (AppContext.getInstance().getSettings().getInt("sys_already_scored", 0) == 1) {
            return;
        }
        if (AppContext.getInstance().getSettings().getInt("sys_score_guide_cancel_times", 0) >= 2) {
            return;
        }
        long today = StringUtils.getDayStartMillis(new Date());
        if (lastRecordedDay == today) {
            return;
        }
        String todayString = String.valueOf(today);
        String activeTimes = AppContext.getInstance().getSettings().getString("sys_daily_active_time");
        if (!StringUtils.isEmpty(activeTimes)) {
            // A substring test on the stored text, so today's timestamp is never added twice, even
            // after a restart clears lastRecordedDay.
            if (!activeTimes.contains(todayString)) {
                if (activeTimes.split(",").length < 3) {
                    activeTimes = activeTimes.concat(",").concat(todayString);
                } else {
                    // Example: "A,B" plus C gives "A,B,C"; "A,B,C" plus D drops everything up to
                    // the first comma and gives "B,C,D".
                    activeTimes = activeTimes.substring(activeTimes.indexOf(",") + 1, activeTimes.length()).concat(",").concat(todayString);
                }
                AppContext.getInstance().getSettings().setString("sys_daily_active_time", activeTimes);
            }
        } else {
            AppContext.getInstance().getSettings().setString("sys_daily_active_time", todayString);
            activeTimes = todayString;
        }
        Logger.d("ScoreGuide", "dailyActiveTime = " + activeTimes);
        // Set even when the list already held today, so later foreground events today return
        // early.
        lastRecordedDay = today;
    }

    // Nothing to do when the app goes to the background.
    private void onInactive() {}
}
