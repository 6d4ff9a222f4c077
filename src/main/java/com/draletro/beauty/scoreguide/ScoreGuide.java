/*
 * Decides when to show an app-store rating dialog and records the user's answer, keeping all state
 * in app settings. increasePictureSaveTimes counts saved pictures, and showScoreGuideIfNeeded
 * checks the stored conditions in turn, returning at the first that fails. It reads the active-day
 * list that ScoreGuideManager writes. In the dialog, confirm opens this app's store page and marks
 * the user as scored. The other button counts a cancel and opens the feedback page whose URL
 * GlobalConfigScene stored, and dismissing the dialog also counts a cancel.
 */
package com.draletro.beauty.scoreguide;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.stats.EventReporter;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/*
* 两个条件配合，弹出评分引导
*1、最近记录的3个活跃日在7天之内，且拍照保存图片达到 7 次（sys_picture_save_times）
*2、用户保存一次图片则 次数+1。最多7次
*3、用户去评分后，则不再弹框，sys_already_scored
*4、用户点击取消2次，默认为取消了不再显示，不再弹框 （sys_score_guide_cancel_times）
*5、距上次弹框30天后，再判断以上条件，符合再显示弹框。（sys_score_guide_last_show_time）
* */
public class ScoreGuide {
    /**
     * Used both to build the dialog and to start the store and feedback activities.
     */
    private Context mContext;

    public ScoreGuide(Context context) {
        this.mContext = context;
    }

    public void increasePictureSaveTimes() {
        int i = AppContext.getInstance().getSettings().getInt("sys_picture_save_times", 0);
        // The count stops at the threshold of 7: 6 becomes 7, and 7 stays 7.
        if (i < 7) {
            AppContext.getInstance().getSettings().setInt("sys_picture_save_times", i + 1);
        }
    }

    public void showScoreGuideIfNeeded() {
        if (AppContext.getInstance().getSettings().getInt("sys_already_scored", 0) == 1) {
            return;
        }
        if (AppContext.getInstance().getSettings().getInt("sys_score_guide_cancel_times", 0) >= 2) {
            return;
        }
        if (AppContext.getInstance().getSettings().getInt("sys_picture_save_times", 0) < 7) {
            return;
        }
        // 2592000000 ms is 30 days, measured between day starts. A stored 0 means the dialog was
        // never shown, so this check passes.
        if (StringUtils.getDayStartMillis(new Date()) - AppContext.getInstance().getSettings().getLong("sys_score_guide_last_show_time", 0L) < 2592000000L) {
            return;
        }
        // A comma-separated list of up to three day-start timestamps written by
        // ScoreGuideManager.recordDailyActive.
        String activeTimes = AppContext.getInstance().getSettings().getString("sys_daily_active_time");
        if (StringUtils.isEmpty(activeTimes)) {
            return;
        }
        String[] days = activeTimes.split(",");
        if (days.length < 3) {
            return;
        }
        // Sorting strings matches numeric order while every timestamp has the same number of
        // digits. After the sort, days[0] is the earliest and days[2] the latest. 604800000 ms is
        // 7 days, so active days 0, 2 and 5 days apart (a 5-day span) pass.
        Arrays.sort(days);
        if (Long.valueOf(days[2]).longValue() - Long.valueOf(days[0]).longValue() >= 604800000) {
            return;
        }
        showScoreDialog();
        Logger.d("ScoreGuide", "show dialog--------");
    }

    private void launchAppDetail(Context context, String marketPackage) {
        try {
            // The market URI names this app's own package; a non-empty marketPackage limits the
            // intent to that store app.
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            if (!StringUtils.isEmpty(marketPackage)) {
                intent.setPackage(marketPackage);
            }
            // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed when starting an activity from a context
            // that may not be an Activity.
            intent.addFlags(268435456);
            context.startActivity(intent);
        } catch (Exception e) {
            // The browser fallback runs only for the Play Store package; for any other value the
            // error is only logged.
            if ("com.android.vending".equals(marketPackage)) {
                try {
                    Uri webUri = Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName());
                    Intent webIntent = new Intent("android.intent.action.VIEW", webUri);
                    webIntent.addFlags(268435456);
                    context.startActivity(webIntent);
                } catch (Exception webError) {
                    webError.printStackTrace();
                }
            }
            Logger.e("ScoreGuide", "error at launchAppDetail :" + e.getMessage());
        }
    }

    private void showScoreDialog() {
        final ScoreGuideConfirmDialog scoreGuideConfirmDialog = new ScoreGuideConfirmDialog(this.mContext);
        scoreGuideConfirmDialog.setOnConfirmClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                ScoreGuide.this.launchAppDetail(ScoreGuide.this.mContext, null);
                // Once scored, neither showScoreGuideIfNeeded nor recordDailyActive proceeds
                // again.
                AppContext.getInstance().getSettings().setInt("sys_already_scored", 1);
                scoreGuideConfirmDialog.dismiss();
                ScoreGuide.this.trackClickEvent("score");
            }
        });
        scoreGuideConfirmDialog.setOnCancelClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The feedback button counts as a cancel as well; two cancels of any kind stop the
                // dialog for good.
                ScoreGuide.this.increaseCancelTimes();
                ScoreGuide.this.openFeedbackPage();
                scoreGuideConfirmDialog.dismiss();
                ScoreGuide.this.trackClickEvent("feedback");
            }
        });
        scoreGuideConfirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Fires for back-press or outside-touch cancels. The dismiss() calls in the button
                // handlers do not fire it, so each answer is counted once.
                ScoreGuide.this.increaseCancelTimes();
                ScoreGuide.this.trackClickEvent("cancel");
            }
        });
        scoreGuideConfirmDialog.show();
        // The 30-day wait starts when the dialog is shown, whatever the user then does.
        AppContext.getInstance().getSettings().setLong("sys_score_guide_last_show_time", StringUtils.getDayStartMillis(new Date()));
        EventReporter.report("show_store_ratings_popup");
    }

    private void openFeedbackPage() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Key 21011 is filled from feedback_url by GlobalConfigScene.
        bundle.putString("web_js_activity_arg_page_url", AppContext.getInstance().getSettings().getString(21011));
        intent.putExtras(bundle);
        intent.setAction("com.draletro.beauty.open.web.webjs.WebJSActivity");
        intent.setFlags(268435456);
        intent.addCategory("android.intent.category.DEFAULT");
        this.mContext.startActivity(intent);
    }

    private void increaseCancelTimes() {
        // Not capped, unlike the save count; the checks only test for two or more.
        int i = AppContext.getInstance().getSettings().getInt("sys_score_guide_cancel_times", 0) + 1;
        AppContext.getInstance().getSettings().setInt("sys_score_guide_cancel_times", i);
    }

    private void trackClickEvent(String clickType) {
        Map<String, String> hashMap = new HashMap<>(1);
        hashMap.put("click_type", clickType);
        EventReporter.report("click_store_ratings_popup", hashMap);
    }
}
