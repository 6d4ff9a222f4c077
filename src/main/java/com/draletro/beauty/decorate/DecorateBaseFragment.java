/*
 * Base of the decorate pages: it binds the save and share controls, runs the shared save flow and
 * holds the settings that reports and saved state carry. onCreate reads those settings from the
 * saved state, or from the arguments on first creation, and registers one share-result listener on
 * the notifier singleton, which onDestroy removes. initView binds the common views and wires the
 * buttons, then lets the page bind its own views and fragments, auto-saving only on first
 * creation. A save locks both buttons, reports and calls startSaveVideo; showSaveComplete unlocks
 * them, and refreshSaveState marks a finished save as stale.
 */
package com.draletro.beauty.decorate;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draletro.beauty.share.DefaultShareChannel;
import com.draletro.beauty.share.ShareView;
import com.draletro.beauty.stats.EventReporter;
import com.draletro.beauty.uimodule.fragment.FuFragment;
import com.draletro.beauty.uimodule.fragment.FullScreenFragment;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.share.ShareChannel;
import com.lemon.share.ShareParams;
import com.lemon.share.ShareResultNotifier;
import com.lemon.share.ShareType;
import com.lemon.share.qq.QQShareChannel;
import com.lemon.share.qq.QZoneShareChannel;
import com.lemon.share.sina.WeiboShareChannel;
import com.meiyanmeizhuangzipaixangji.com.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared part of the decorate pages (video, picture): the save and share buttons, the saving
 * panel and its tips, the tool bar and music hosting, the share panel with its channels, and
 * the report data. A page supplies its layout (holding the ids looked up here), its preview and
 * how it saves.
 */
public abstract class DecorateBaseFragment extends FullScreenFragment implements ShareVideoGenerator.Callback {
    private static final String TAG = "DecorateBaseFragment";

    protected View rootView;
    protected View hintView;
    protected View filterView;
    protected View effectEntry;
    protected View shareEntry;
    protected View toolBar;
    protected SaveButton saveButton;
    protected View shareButton;
    protected SavingDialog savingDialog;
    protected ShareView shareView;
    protected ToolFragment toolFragment;
    protected MusicController musicController;
    protected final ShareReporter shareReporter = new ShareReporter();
    protected DecoratePresenter presenter;

    /** 0 video, 1 picture, 2 long video. */
    protected int decorateType;
    protected int sendType;
    protected int sendExit;
    protected int phoneDirection;
    protected int phoneOrigDegress;
    protected int recordIntroFrom;
    protected int reportType;
    protected String reportTag;
    protected float contentRatio;
    protected boolean isLongVideo;
    /**
     * Volatile since resetSaveState may set isVideoSaved from any thread, while click and key
     * handlers read these flags.
     */
    protected volatile boolean isSaving;
    protected volatile boolean isVideoSaved;
    protected long effectId;
    protected String faceLevelKey;
    protected String faceLevelValue;
    /**
     * Music tag used in reports; "empty" means no music or no tag name.
     */
    private String audioTag = "empty";

    /**
     * Share outcomes arrive through the notifier; postMessage turns each one into a tip, and a
     * success is also reported as an event.
     */
    private final ShareResultNotifier.Listener shareResultListener = new ShareResultNotifier.Listener() {
        @Override
        public void onSuccess() {
            EventReporter.report("decorate_share_success");
            postMessage(R.string.share_success);
        }

        @Override
        public void onError(int code, String msg) {
            Logger.w(TAG, "share failed %d %s", code, msg);
            postMessage(R.string.share_failed);
        }

        @Override
        public void onCancel() {
            postMessage(R.string.share_cancelled);
        }
    };

    /**
     * Called in onCreate right after super, so the presenter exists before the views and reports
     * use it.
     */
    protected abstract DecoratePresenter newPresenter();

    /** The page saves its content. */
    protected abstract void startSaveVideo();

    /** The page opens its share panel. */
    protected abstract void enterSharePage();

    /** The share button was tapped. */
    protected abstract void onShareClick();

    /** Looks up the page's own views. */
    public abstract void bindViews(View parent);

    /** Adds the page's child fragments (preview). */
    public abstract void initFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = newPresenter();
        // Saved state takes precedence so a restored page keeps its values. The keys match
        // onSaveInstanceState, and effect_id defaults to -1.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            sendType = args.getInt("send_type", 0);
            sendExit = args.getInt("send_exit", 0);
            phoneDirection = args.getInt("phoneDirection", 0);
            phoneOrigDegress = args.getInt("phoneOrigDegress", 0);
            effectId = args.getLong("effect_id", -1);
            isLongVideo = args.getBoolean("is_long_video", false);
            isVideoSaved = args.getBoolean("is_video_save", false);
            reportType = args.getInt("report_type", 0);
            reportTag = args.getString("report_tag");
            contentRatio = args.getFloat("content_ratio", 0f);
            faceLevelKey = args.getString("face_level_key");
            faceLevelValue = args.getString("face_level_value");
        }
        // Paired with setListener(null) in onDestroy, so the notifier is not left pointing at a
        // destroyed page.
        ShareResultNotifier.getInstance().setListener(shareResultListener);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        rootView = view;
        hintView = view.findViewById(R.id.decorate_tv_hint);
        filterView = view.findViewById(R.id.decorate_iv_filter);
        effectEntry = view.findViewById(R.id.decorate_tv_effect_entry);
        shareEntry = view.findViewById(R.id.decorate_tv_share_entry);
        toolBar = view.findViewById(R.id.fl_fragment_tool);
        saveButton = (SaveButton) view.findViewById(R.id.decorate_btn_save);
        shareButton = view.findViewById(R.id.decorate_btn_share);
        savingDialog = new SavingDialog(view.findViewById(R.id.decorate_rl_saving));
        // The save button starts in its saved look when the arguments say the content was already
        // saved.
        saveButton.setSaveEnabled(isVideoSaved);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a running save are ignored; after a finished save they only show a
                // tip for 2000 ms.
                if (isSaving) {
                    return;
                }
                if (isVideoSaved) {
                    showMessage(getString(R.string.str_save_success_click_back), getResources().getColor(R.color.black), 2000L, true);
                    return;
                }
                // Both buttons stay locked during the save, so neither a second save nor a share
                // can start mid-save.
                saveButton.setClickable(false);
                shareButton.setClickable(false);
                reportDecorateInfo(new HashMap<String, String>());
                startSaveVideo();
                // If startSaveVideo returns without setting isSaving, the buttons unlock at once;
                // otherwise they stay locked until showSaveComplete.
                if (!isSaving) {
                    saveButton.setClickable(true);
                    shareButton.setClickable(true);
                }
            }
        });
        View.OnClickListener shareClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClick();
            }
        };
        shareButton.setOnClickListener(shareClick);
        shareEntry.setOnClickListener(shareClick);
        // The page's own views and fragments are set up only after the common views and listeners
        // exist.
        bindViews(view);
        initFragment();
        // Only on a fresh page: a restored one, for example after a rotation, does not save again.
        if (savedInstanceState == null) {
            autoSaveIfNeeded();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("send_type", sendType);
        outState.putInt("send_exit", sendExit);
        outState.putInt("phoneDirection", phoneDirection);
        outState.putInt("phoneOrigDegress", phoneOrigDegress);
        outState.putLong("effect_id", effectId);
        outState.putBoolean("is_long_video", isLongVideo);
        outState.putInt("report_type", reportType);
        outState.putString("report_tag", reportTag);
        outState.putFloat("content_ratio", contentRatio);
        outState.putString("face_level_key", faceLevelKey);
        outState.putString("face_level_value", faceLevelValue);
        // The music controller adds its own state to the same bundle.
        if (musicController != null) {
            musicController.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // By default only the music is paused here.
        onPauseCleanup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ShareResultNotifier.getInstance().setListener(null);
    }

    @Override
    protected void dispatchVisible() {
        super.dispatchVisible();
        // Runs after the base handling each time the page becomes visible; by default it shows the
        // tool bar again.
        onFragmentVisible();
    }

    /** The page became the visible one. */
    protected void onFragmentVisible() {
        setToolBarVisible(true);
    }

    @Override
    protected void onFragmentInvisible(FuFragment fragment) {
        super.onFragmentInvisible(fragment);
    }

    /** Work to stop when the page leaves the screen. */
    protected void onPauseCleanup() {
        if (musicController != null) {
            musicController.onPause();
        }
    }

    /** Saves at once, without a tap, where the save button is switched off. */
    protected void autoSaveIfNeeded() {
    }

    protected void disablePlayButton() {
        // Only the save button's clickability changes; the share button is untouched.
        saveButton.setClickable(false);
    }

    protected void enablePlayButton() {
        saveButton.setClickable(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open share panel and restores the share entry and button. While a
        // save runs, back is swallowed so the page cannot be left mid-save.
        if (keyCode == KeyEvent.KEYCODE_BACK && shareView != null && shareView.isShown()) {
            shareView.hide();
            shareEntry.setVisibility(View.VISIBLE);
            shareButton.setClickable(true);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && isSaving) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    boolean hasMixAudio() {
        // Always false here, so reports say no mixed audio unless a page overrides it.
        return false;
    }

    /** Adds the page's own save details and reports them. */
    void reportDecorateInfo(HashMap<String, String> params) {
        EventReporter.report("decorate_save_info", params);
    }

    /** Music chosen (an empty path: none). */
    protected void onMixAudioChanged(int tagId, String mixAudioPath, String tagName) {
        // A null or empty tag name is stored as "empty"; any change of music then marks a finished
        // save as stale.
        audioTag = tagName == null || tagName.isEmpty() ? "empty" : tagName;
        refreshSaveState();
    }

    protected String getAudioTag() {
        return audioTag;
    }

    protected JSONObject collectReportData(int type) {
        // Snapshots the page's state into the presenter's DecorateState; the presenter builds the
        // report from it, the type and the arguments (not the saved state).
        DecoratePresenter.DecorateState state = new DecoratePresenter.DecorateState();
        state.decorateType = decorateType;
        state.isLongVideo = isLongVideo;
        state.isVideoSaved = isVideoSaved;
        state.hasMixAudio = hasMixAudio();
        state.audioTag = getAudioTag();
        state.effectId = effectId;
        state.phoneDirection = phoneDirection;
        state.recordIntroFrom = recordIntroFrom;
        state.faceLevelKey = faceLevelKey;
        state.faceLevelValue = faceLevelValue;
        return presenter.collectBaseReportData(type, getArguments(), state);
    }

    /** The page became (true) or stopped being (false) the selected one of a pager. */
    public void onPageSelected(boolean state) {
        // Leaving the selected page also hides its share entry.
        setToolBarVisible(state);
        if (shareEntry != null) {
            shareEntry.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    public void setToolBarVisible(boolean visible) {
        if (toolBar != null) {
            // INVISIBLE rather than GONE keeps the tool bar's space, so the layout does not shift
            // when it hides.
            toolBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** The music preview ended: the tools come back. */
    public void stopPlayback() {
        setToolBarVisible(true);
    }

    /** Back to "not saved"; may be called from any thread. */
    protected void resetSaveState() {
        // The flag is set at once on the calling thread; only the view change is posted to
        // handler.
        isVideoSaved = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (saveButton != null) {
                    saveButton.setShareEnabled(false);
                }
            }
        });
    }

    /** Something that goes into the file changed: the saved file no longer matches it. */
    protected void refreshSaveState() {
        // While a save runs this returns at once, leaving the flags to the save flow.
        if (isSaving) {
            return;
        }
        // Both the saved and the shareable looks go off until the next save.
        isVideoSaved = false;
        if (saveButton != null) {
            saveButton.setSaveEnabled(false);
            saveButton.setShareEnabled(false);
        }
    }

    /** Saving progress, 0..1000. */
    protected void setProgress(int progress) {
        savingDialog.setProgress(progress);
    }

    protected void showMessage(String text, int color, long durationMs, boolean success) {
        Logger.i(TAG, "message (%s): %s", success ? "ok" : "error", text);
        // The duration is cut to an int of ms, and the success flag only picks the log label.
        showTips(text, color, (int) durationMs, 0);
    }

    private void postMessage(final int textId) {
        // Posted to handler so share callbacks from any thread reach the views on its thread;
        // skipped if the page has left its activity by then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    showMessage(getString(textId), getResources().getColor(R.color.black), 2000L, true);
                }
            }
        });
    }

    protected void hideLoading() {
        // Only hides the panel; the buttons stay locked until showSaveComplete.
        savingDialog.hide();
    }

    protected void showSaveComplete() {
        // Undoes the lock set by the save click.
        saveButton.setSaveEnabled(true);
        saveButton.setClickable(true);
        shareButton.setClickable(true);
    }

    protected void showSaveTips() {
        // Only a TextView hint gets the saving text; other views are left as they are.
        if (hintView instanceof TextView) {
            ((TextView) hintView).setText(R.string.decorate_saving);
        }
    }

    /**
     * Reports only whether this is a long video, as "1" or "0".
     */
    protected void reportLongVideoSave() {
        Map<String, String> params = new HashMap<>();
        params.put("is_long_video", isLongVideo ? "1" : "0");
        EventReporter.report("decorate_video_save_type", params);
    }

    /** The text that goes with a share. */
    protected String getTextContent() {
        Bundle args = getArguments();
        String text = args == null ? null : args.getString("choosed_media_describe_text");
        // Missing arguments and a missing description both give "", never null.
        return text == null ? "" : text;
    }

    /** The share channels offered, in the order shown: QQ, QZone, Weibo, then the system sheet. */
    protected List<ShareChannel> getShareItemList() {
        Activity activity = getActivity();
        // All four channels share one ShareParams, so they share the same target URL; QQ and QZone
        // use the same app id.
        ShareParams params = new ShareParams(getString(R.string.share_target_url));
        List<ShareChannel> channels = new ArrayList<>();
        channels.add(new QQShareChannel(params, getString(R.string.share_qq_app_id), activity));
        channels.add(new QZoneShareChannel(params, getString(R.string.share_qq_app_id), activity));
        channels.add(new WeiboShareChannel(params, getString(R.string.share_weibo_app_key), activity));
        channels.add(new DefaultShareChannel(params, activity, getString(R.string.share_video_title)));
        return channels;
    }

    @Override
    public void onChildAttached(FuFragment child) {
        // The preview, tool and music panes are parts of this page, not pages pushed over it.
        int pane = child.getId();
        // Children in these three containers skip the base class's handling; any other child gets
        // it.
        if (pane != R.id.fl_decorate_video && pane != R.id.fl_fragment_tool && pane != R.id.fl_frag_decorate_music) {
            super.onChildAttached(child);
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onShareDone(ShareChannel shareChannel, String shareType, String shareId, Bitmap thumbBmp) {
    }

    @Override
    public void onGenerateFailed() {
    }

    /** The saving panel: shown while a save runs, with its progress. */
    public static class SavingDialog {
        /**
         * The view is null when the layout has no such panel; every method then does nothing, and
         * progressBar is null too.
         */
        private final View view;
        private final ProgressBar progressBar;

        SavingDialog(View view) {
            this.view = view;
            this.progressBar = view == null ? null : (ProgressBar) view.findViewById(R.id.decorate_pb_saving);
        }

        public void show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
        }

        public void hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        public boolean isShowing() {
            return view != null && view.getVisibility() == View.VISIBLE;
        }

        void setProgress(int progress) {
            if (progressBar != null) {
                progressBar.setProgress(progress);
            }
        }
    }

    /** Reports which share channel was chosen or given up. */
    public static class ShareReporter {
        /**
         * shared_where is the ShareType constant's name in lower case.
         */
        public void reportShareClick(ShareType type) {
            Map<String, String> params = new HashMap<>();
            params.put("shared_where", type.name().toLowerCase());
            EventReporter.report("decorate_share_click", params);
        }

        public void reportShareCancel(ShareType type) {
            Map<String, String> params = new HashMap<>();
            params.put("shared_where", type.name().toLowerCase());
            EventReporter.report("decorate_share_cancel", params);
        }
    }
}
