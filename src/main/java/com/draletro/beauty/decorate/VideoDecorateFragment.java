/*
 * Runs the decorate screen for a recorded video clip. It reads the clip path and flags from
 * arguments or saved state, sizes the preview from the clip's metadata, and hosts a preview
 * fragment and a tool fragment as children, with a music controller tied to playback. Saving takes
 * one of three routes: a plain file copy, an FFmpeg rotation, or an EffectComposer (FFmpeg, GL or
 * mask/GIF). The composer's listener ends in onSaveVideoSucceeded or onSaveVideoFailed, which
 * clear isSaving and videoTask and post the UI updates to the handler. Sharing shows a share
 * panel; channels other than the default one run a ShareVideoGenerator behind a progress view
 * whose finish starts the actual share.
 */
package com.draletro.beauty.decorate;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.lemon.config.display.DisplayConfig;
import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.ffmpeg.FFmpegTaskManager;
import com.lemon.faceu.common.ffmpeg.FFmpegVideoEffectComposer;
import com.lemon.faceu.common.ffmpeg.MaskVideoComposer;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.watermark.WatermarkFilter;
import com.lemon.faceu.openglfilter.composer.EffectComposer;
import com.lemon.faceu.openglfilter.video.VideoTaskGL;
import com.lemon.faceu.plugin.camera.decorate.DecorateManager;
import com.lemon.faceu.sdk.thread.TaskExecutor;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.share.ShareChannel;
import com.lemon.share.ShareType;
import com.draletro.beauty.activity.VideoPreviewFragment;
import com.draletro.beauty.style.StyleManager;
import com.draletro.beauty.gallery.util.ThreadPoster;
import com.draletro.beauty.share.ShareListView;
import com.draletro.beauty.share.ShareView;
import com.draletro.beauty.reporting.event.EventChannel;
import com.draletro.beauty.stats.EventReporter;
import com.draletro.beauty.stats.state.FaceBeautySetting;
import com.draletro.beauty.uimodule.fragment.FuFragment;
import com.draletro.beauty.view.ShareProgressAutoView;
import com.meiyanmeizhuangzipaixangji.com.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Besides the decorate base behaviour, the fragment takes preview playback callbacks and tool
 * callbacks, and it is passed to its DefaultShareVideoGenerator as that generator's callback
 * target.
 */
public class VideoDecorateFragment extends DecorateBaseFragment implements VideoPreviewFragment.PreviewListener, ToolFragment.Callback, ToolListener {

    private static final String TAG = "FragmentDecorate.Video";
    private Button playButton;
    VideoPreviewFragment videoFragment;
    /**
     * Only the value 3 is tested: it lets onStart show the hint view, and it forces a watermark
     * pass in startSaveVideo.
     */
    private int gridId;
    /**
     * Saved and restored with the instance state. When true it drops the FFmpeg dynamic watermark
     * path, lets the GL path skip its filter, and is one of the conditions for a direct file copy.
     */
    private boolean watermarkAdded;
    /**
     * The share-progress views are null until the first share that has to generate a video. They
     * are then inflated once from a ViewStub and reused.
     */
    private ShareProgressAutoView shareProgressView;
    private TextView generateText;
    private View shareProgressClose;

    /**
     * Arguments are read first and saved state overrides them. Every save and share path reads
     * this source clip.
     */
    String videoPath = ""; //视频路径
    /**
     * Null or empty means no mixed music. Only onMixAudioChanged assigns it.
     */
    String mixAudioPath; //混音音乐路径
    /**
     * The composer currently encoding, if any. Success, failure and onPauseCleanup all set it back
     * to null.
     */
    EffectComposer videoTask = null;
    private boolean silentMode = false;

    /**
     * Set when startSaveVideo begins. The result handlers turn it into saveElapsed; -1 marks an
     * unmeasured value.
     */
    private long saveStartTime = -1;
    private long saveElapsed = -1;

    /**
     * When false, picking or clearing music leaves the tool fragment's silent switch alone.
     */
    private boolean mixAudioEnabled = false;
    private boolean isGif;

    private ShareVideoGenerator shareTask = new DefaultShareVideoGenerator(this);

    @Override
    public void onStart() {
        super.onStart();

        // The hint is posted to appear 10 ms later, and only when gridId is 3 and the audio tag is
        // not "empty"; in every other case it is hidden right away.
        boolean showHintView = 3 == gridId;

        if (showHintView && !"empty".equals(getAudioTag())) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hintView.setVisibility(View.VISIBLE);
                }
            }, 10);
        } else {
            hintView.setVisibility(View.GONE);
        }

        // Runs on every start, so setupToolFragment has to cope with a tool fragment that already
        // exists.
        setupToolFragment();
    }

    /**
     * Reuses the child fragment the FragmentManager restored after recreation; otherwise it
     * creates one. A new fragment gets the decorate type, the contentRatio and the original phone
     * degree, and the ratio is already set because onCreateView runs before onStart.
     */
    void setupToolFragment() {
        FragmentManager manager = getChildFragmentManager();
        if (manager.findFragmentById(R.id.fl_fragment_tool) == null) {
            toolFragment = new ToolFragment();
            Bundle toolArgs = new Bundle();
            toolArgs.putInt("decorate_type", decorateType);
            toolArgs.putFloat("content_ratio", contentRatio);
            toolArgs.putInt("phoneOrigDegress", phoneOrigDegress);
            toolFragment.setArguments(toolArgs);
            FragmentTransaction tran = manager.beginTransaction();
            tran.replace(R.id.fl_fragment_tool, toolFragment);
            tran.commit();
        } else {
            toolFragment = (ToolFragment) manager.findFragmentById(R.id.fl_fragment_tool);
        }

        if (toolFragment != null) {
            // Tab 0 is reselected on every start, whether the fragment is new or restored.
            toolFragment.selectTab(0);
        }

        // Long videos keep the tool fragment attached but hidden, using a second transaction.
        if (toolFragment != null && isLongVideo) {
            FragmentTransaction tran = manager.beginTransaction();
            tran.hide(toolFragment);
            tran.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so decorateType is already 0 while the base class
        // creates itself. autoSaveIfNeeded accepts this type.
        decorateType = 0;
        super.onCreate(savedInstanceState);
        // Saved state takes precedence. Arguments are only read on a first creation.
        if (null != savedInstanceState) {
            // videoPath is assigned later in onCreateView, so the saved path is checked here.
            if (!IOUtil.fileExists(savedInstanceState.getString("video_path"))) {
                // A missing clip ends the screen, but the rest of this method still runs.
                finish();
            }

            recordIntroFrom = savedInstanceState.getInt("record_intro_from", 0);
            isGif = savedInstanceState.getBoolean("is_Gif", false);
            gridId = savedInstanceState.getInt("grid_id", 0);
            watermarkAdded = savedInstanceState.getBoolean("is_watermark_already_add", false);
            mixAudioEnabled = savedInstanceState.getBoolean("is_mix_audio", false);
        } else if (getArguments() != null) {
            isGif = getArguments().getBoolean("is_Gif", false);
            recordIntroFrom = getArguments().getInt("record_intro_from", 0);
            gridId = getArguments().getInt("grid_id", 0);
            watermarkAdded = getArguments().getBoolean("is_watermark_already_add", false);
            mixAudioEnabled = getArguments().getBoolean("is_mix_audio", false);
        }
        FaceBeautySetting.getInstance().decorateFlag = "1";
        // While music plays, the toolbar is hidden and the preview is paused; when it stops, the
        // preview resumes. Picking a track goes through onMixAudioChanged, which records
        // mixAudioPath.
        musicController = new MusicController(getChildFragmentManager(), R.id.fl_frag_decorate_music, new MusicController.Listener() {
            @Override
            public void onToggle(boolean isPlaying) {
                setToolBarVisible(!isPlaying);
                if (videoFragment != null) {
                    videoFragment.setMusicPlaying(isPlaying);
                    if (isPlaying) {
                        videoFragment.pause();
                    } else {
                        videoFragment.onResume();
                    }
                }
            }
        }, new MusicCallback() {
            @Override
            public void onMusicSelected(int id, String path, String name) {
                onMixAudioChanged(id, path, name);
            }

            @Override
            public void onMusicStop() {
                stopPlayback();
            }
        });

        // The controller's own state can only be restored once the instance above exists.
        if (savedInstanceState != null) {
            musicController.restoreState(savedInstanceState);
        }
    }

    @Override
    protected DecoratePresenter newPresenter() {
        return new DecoratePresenterImpl();
    }

    @Override
    protected void disablePlayButton() {
        super.disablePlayButton();
        // playButton is assigned in bindViews, so this must not run before the views are bound.
        playButton.setEnabled(false);
    }

    @Override
    protected void enablePlayButton() {
        super.enablePlayButton();
        playButton.setEnabled(true);
        if (null != toolFragment) {
            // Re-enabling also brings the tool panel back to full opacity.
            toolFragment.setToolAlpha(1);
        }
    }

    @Override
    protected void onShareClick() {
        enterSharePage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The checks run in order. Volume keys during playback return false so the system can
        // handle them. A generation that can be cancelled takes any key and is cancelled. Back
        // closes a visible progress panel. Anything else goes to the base class.
        boolean ret = true;
        if (videoFragment != null && videoFragment.isPlaying() && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            ret = false;
        } else if (shareTask.canCancel()) {
            shareTask.cancel();
            ret = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && shareProgressView != null
                && rootView.findViewById(R.id.rl_progress).getVisibility() == View.VISIBLE) {
            // A failed generation leaves the panel up with its message.
            cancel();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void autoSaveIfNeeded() {
        // Auto-save only happens when the "save_video" display option is off and the decorate type
        // is 0 or 2. It runs 50 ms later on the handler.
        if (!DisplayConfig.INSTANCE.isEnabled("save_video")
                && (decorateType == 0 || decorateType == 2)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.i(TAG, "automatic save video");
                    saveVideoAsync();
                }
            }, 50);
        }
    }

    /**
     * Runs on the TaskExecutor. A nonzero degree goes through saveVideoWithDegree; zero copies the
     * clip to a new path. When videoPath is empty, only a warning is logged and neither result
     * handler runs.
     */
    private void saveVideoAsync() {
        if (!StringUtils.isEmpty(videoPath)) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (phoneOrigDegress != 0) {
                        saveVideoWithDegree(phoneOrigDegress);
                    } else {
                        String saveAmount = copyVideoTo(null);
                        if (!StringUtils.isEmpty(saveAmount)) {
                            onSaveVideoSucceeded(saveAmount, true);
                        } else {
                            onSaveVideoFailed();
                        }
                    }
                }
            }, "automatic save video");
        } else {
            Logger.w(TAG, "saveVideo: mVideoPath is Empty");
        }
    }

    /**
     * Builds a path such as saveDir + "/" + generated name + ".mp4", creating the save folder
     * first if it is missing.
     */
    String buildOutputPath() {
        final String videoName = IOUtil.generateBeautyFileName();
        String videoPath = IOUtil.getSaveDir(true) ;
        StringUtils.ensureDir(videoPath);
        videoPath = videoPath + "/" + videoName + ".mp4";
        return videoPath;
    }

    /**
     * A degree of zero or less is copied as it is. A positive degree is rotated with FFmpeg, and
     * if that fails the unrotated clip is copied to the same outputPath, so the user still gets a
     * file. The result handlers post their UI work, so it does not matter which thread the
     * callback comes on.
     */
    void saveVideoWithDegree(final int degree) {
        final String outputPath = buildOutputPath();
        if (degree <= 0) {
            String saveAmount = copyVideoTo(outputPath);
            if (!StringUtils.isEmpty(saveAmount)) {
                onSaveVideoSucceeded(saveAmount, true);
            } else {
                onSaveVideoFailed();
            }
        } else {
            final FFmpegTaskManager.Callback callback = new FFmpegTaskManager.Callback() {
                @Override
                public void onSuccess() {
                    onSaveVideoSucceeded(outputPath, true);
                }

                @Override
                public void onFailure() {
                    String saveAmount = copyVideoTo(outputPath);
                    if (!StringUtils.isEmpty(saveAmount)) {
                        onSaveVideoSucceeded(saveAmount, true);
                    } else {
                        onSaveVideoFailed();
                    }
                }
            };
            FFmpegTaskManager.getInstance().rotateVideo(videoPath, outputPath, degree, callback);
        }
    }


    /**
     * Returns the destination path on success and null on an IOException; callers treat an empty
     * result as failure. A null or empty argument means a fresh path from buildOutputPath.
     */
    String copyVideoTo(String outputPath) {
        if (StringUtils.isEmpty(outputPath)) {
            outputPath = buildOutputPath();
        }

        try {
            IOUtil.copyFile(new File(videoPath), new File(outputPath));
        } catch (IOException e) {
            outputPath = null;
            e.printStackTrace();
        }

        return outputPath;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // videoPath must be set before reportVideoInfo and loadVideoRatio read it, and
        // contentRatio must be set before the base view creation runs.
        Bundle bundle = getArguments();
        if (bundle != null) {
            videoPath = bundle.getString("video_path");
            watermarkAdded = bundle.getBoolean("is_watermark_already_add", false);
        }

        if (savedInstanceState != null) {
            videoPath = savedInstanceState.getString("video_path");
            watermarkAdded = savedInstanceState.getBoolean("is_watermark_already_add", false);
        }

        reportVideoInfo();
        loadVideoRatio();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The keys match those read back in onCreate and onCreateView, so a recreated fragment
        // gets the same clip and flags.
        outState.putString("video_path", videoPath);
        outState.putBoolean("is_watermark_already_add", watermarkAdded);
        outState.putInt("record_intro_from", recordIntroFrom);
        outState.putBoolean("is_video_save", isVideoSaved);
        outState.putBoolean("is_Gif", isGif);
        outState.putBoolean("is_mix_audio", mixAudioEnabled);
        outState.putInt("grid_id", gridId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void bindViews(View parent) {
        playButton = (Button) parent.findViewById(R.id.btn_play);
        filterView.setVisibility(View.GONE);

        // The effect entry is shown when setting 199 holds 1, which is also the default when the
        // setting is absent.
        if (AppContext.getInstance().getSettings().getInt(199, 1) == 1) {
            effectEntry.setVisibility(View.VISIBLE);
        }

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The play button restarts the preview and the music together.
                videoFragment.play();
                musicController.playMusic();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_decorate_video;
    }

    /**
     * Null when there is no tool fragment. A null watermark is one of the conditions for a direct
     * copy in isDirectSave.
     */
    Bitmap getCurrentBitmap() {
        return toolFragment != null ? toolFragment.getWatermarkBitmap() : null;
    }

    @Override
    public void initFragment() {
        addDecorateFragment(videoPath);
    }

    /**
     * Reuses the preview fragment already in the container after recreation, so a second player is
     * not stacked on top. Only a new one gets the path and the content ratio.
     */
    void addDecorateFragment(String videoPath) {
        FragmentManager manager = getChildFragmentManager();
        videoFragment = (VideoPreviewFragment) manager.findFragmentById(R.id.fl_decorate_video);
        if (videoFragment == null) {
            videoFragment = new VideoPreviewFragment();
            Bundle args = new Bundle();
            args.putString("video_path", videoPath);
            args.putFloat("content_ratio", contentRatio);
            videoFragment.setArguments(args);
            FragmentTransaction tran = manager.beginTransaction();
            tran.replace(R.id.fl_decorate_video, videoFragment, null);
            tran.commit();
        }
    }

    /**
     * Shared by every composer: an empty output path counts as failure, and a success here never
     * sets the share button as refreshed (needRefresh false).
     */
    EffectComposer.Listener videoTaskListener = new EffectComposer.Listener() {
        @Override
        public void onComplete(String outputPath) {
            if (StringUtils.isEmpty(outputPath)) {
                onFailure();
            } else {
                Logger.i(TAG, "save video onLoadAudioInfosSuccess:%s", outputPath);
                onSaveVideoSucceeded(outputPath, false);
            }
        }

        @Override
        public void onFailure() {
            onSaveVideoFailed();
        }
    };

    private void onSaveVideoFailed() {
        Logger.i(TAG, "save video fail");
        // Measures the elapsed time and reports it before the saving flags and the composer are
        // cleared on the calling thread.
        saveElapsed = System.currentTimeMillis() - saveStartTime;
        reportSaveResult();
        isSaving = false;
        videoTask = null;
        resetSaveState();
        // The UI work is posted and skipped if the fragment has been detached by the time it runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    enablePlayButton();
                    setProgress(0);
                    showMessage(getString(R.string.str_save_failed), getResources().getColor(R.color.red),
                            2000L, false); //显示文字
                    savingDialog.hide(); //隐藏 弹窗
                    saveButton.setSaveEnabled(false); //设置图标状态

                }
            }
        });
        // The save and share buttons become clickable again 500 ms later, in a separate post from
        // the message above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    saveButton.setClickable(true); //恢复可点击状态
                    shareButton.setClickable(true); //恢复可点击状态
                }
            }
        }, 500L);
    }

    /**
     * needRefresh is true for the copy and rotate paths and false for composer results. Only when
     * it is true is the share option on saveButton turned on.
     */
    protected void onSaveVideoSucceeded(final String outputPath, final boolean needRefresh) {
        Logger.i(TAG, "save video success, filePath:%s", outputPath);
        saveElapsed = System.currentTimeMillis() - saveStartTime;
        reportSaveResult();
        isSaving = false;
        videoTask = null;
        isVideoSaved = true;
        // Scanning into the media store makes the saved file show up in the gallery. It runs
        // before any UI work is posted.
        IOUtil.scanFileToMediaStore(AppContext.getInstance().getContext(), outputPath);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    hideLoading();
                    // The preview and the music resume only when the fragment is visible;
                    // otherwise onFragmentVisible restarts them later.
                    if (null != videoFragment && isFragmentVisible()) {
                        videoFragment.resume();
                    }
                    if (isFragmentVisible()) {
                        musicController.playMusic();
                    }
                    // 1000 is the value passed for a finished save; failure resets the progress to
                    // 0.
                    setProgress(1000);
                    if (null != saveButton) {
                        savingDialog.hide();
                        saveButton.setVisibility(View.VISIBLE);
                        saveButton.setSaveEnabled(true);
                        showSaveComplete();

                        if (needRefresh) {
                            saveButton.setShareEnabled(true);
                        }
                    }
                    if (!StringUtils.isEmpty(outputPath)) {
                        showMessage(getString(R.string.str_save_success_click_back), getResources().getColor(R.color.black), 2000L, true);
                    }
                }
            }
        });
    }

    void showSharePanel(final String reportJson) {
        if (getActivity() != null) {
            showShareView(getCurrentBitmap(), reportJson);
            shareButton.setClickable(true);
            saveButton.setClickable(true);
        }
    }

    void showShareView(Bitmap watermark, String reportJson) {
        // The watermark goes to the DecorateManager singleton before the share panel opens.
        DecorateManager.getInstance().setBitmap(watermark);
        Bundle args = new Bundle();
        args.putInt("send_type", sendType);
        args.putString("video_path", videoPath);
        args.putString("mix_audio", mixAudioPath);
        args.putInt("send_exit", sendExit);
        args.putBoolean("is_silent", silentMode);
        args.putInt("phoneDirection", phoneDirection);
        args.putInt("phoneOrigDegress", phoneOrigDegress);
        args.putBoolean("is_video_save", isVideoSaved);
        args.putString("choosed_media_describe_text", getTextContent());
        args.putLong("effect_id", effectId);
        args.putBoolean("is_video_share", true);
        args.putBoolean("is_watermark_already_add", watermarkAdded);
        args.putString("report_collection_json", reportJson);
        args.putBoolean("is_long_video", isLongVideo);

        // The share view is inflated from its ViewStub the first time and reused after that, with
        // its listener attached only once.
        if (shareView == null) {
            shareView = (ShareView) ((ViewStub) rootView.findViewById(R.id.rl_choose_share)).inflate();
            shareView.setShareItemList(getShareItemList());
            shareView.setShareClickListener(new ShareListView.ShareClickListener() {
                @Override
                public void onItemClick(ShareChannel shareChannel) {
                    setShareIconType(shareChannel.getShareType());
                    shareReporter.reportShareClick(shareChannel.getShareType());
                    // The default channel shares the raw clip at once. Every other channel first
                    // goes through startShareProgress to produce a shareable video.
                    if (shareChannel.getShareType() == ShareType.SHARE_TYPE_DEFAULT) {
                        shareChannel.share(videoPath, null, null, "", "");
                    } else {
                        startShareProgress(shareChannel);
                    }
                }

                private void setShareIconType(ShareType shareType) {
                    // Stores 1 to 5 for the five listed channels and 0 for any other one, under
                    // "decorate_share_icon_type".
                    switch (shareType) {
                        case SHARE_TYPE_WECHAT:
                            AppContext.getInstance().getSettings().setInt("decorate_share_icon_type", 1); //微信
                            break;
                        case SHARE_TYPE_WECHATTIMELINE:
                            AppContext.getInstance().getSettings().setInt("decorate_share_icon_type", 2); //朋友圈
                            break;
                        case SHARE_TYPE_TECENTQQ:
                            AppContext.getInstance().getSettings().setInt("decorate_share_icon_type", 3); //qq
                            break;
                        case SHARE_TYPE_QZONE:
                            AppContext.getInstance().getSettings().setInt("decorate_share_icon_type", 4); //qq空间
                            break;
                        case SHARE_TYPE_MICROBLOG:
                            AppContext.getInstance().getSettings().setInt("decorate_share_icon_type", 5); //weibo
                            break;
                        default:
                            AppContext.getInstance().getSettings().setInt("decorate_share_icon_type", 0);
                            break;
                    }
                }
            });
        }
        shareView.show();
    }

    private void startShareProgress(final ShareChannel shareChannel) {
        final String shareText;
        // The share caption depends on whether the current style reports the topic flag.
        if(StyleManager.getInstance().isPonyTopic()) {
           shareText = getActivity().getString(R.string.str_share_pony_topic);
        } else {
            shareText = getActivity().getString(R.string.share_video_title);
        }
        // The generator decides, given the current silentMode, whether its last output can be
        // reused; if it can, the share happens at once with no progress panel.
        if (!shareTask.shouldSkipGenerate(silentMode)) {
            if (shareProgressView == null) {
                ((ViewStub) rootView.findViewById(R.id.vs_progress)).inflate();
                shareProgressView = (ShareProgressAutoView) rootView.findViewById(R.id.pb_share_generator_progress);
                shareProgressView.setParentView(rootView.findViewById(R.id.rl_progress));
                generateText = (TextView) rootView.findViewById(R.id.tv_video_generate);
                shareProgressClose = rootView.findViewById(R.id.iv_share_generator_close);
            }

            // The listener is set again on every share so that onFinish uses the channel picked
            // this time; onFinish shares the generator's output, cover and thumbnail.
            shareProgressView.setProgressListener(new ShareProgressAutoView.ProgressListener() {
                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onFinish() {
                    shareChannel.share(shareTask.getOutputPath(), shareTask.getCoverPath(), shareTask.getThumbnail(), shareText, getActivity().getString(R.string.share_video_subtitle));
                }
            });
            // Cancels generation while it can still be cancelled; otherwise it only closes the
            // panel, for example after onGenerateFailed.
            shareProgressClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After a failed generation no composer runs: the panel is closed here.
                    if (shareTask.canCancel()) {
                        shareTask.cancel();
                    } else {
                        cancel();
                    }
                    shareReporter.reportShareCancel(shareChannel.getShareType());
                }
            });
            generateText.setText(R.string.video_generate);
            // The progress animation starts before generation so the panel is already running when
            // the generator calls back.
            shareProgressView.start();
            shareTask.startGenerate(shareChannel, videoPath, null, mixAudioPath, silentMode, phoneOrigDegress, phoneDirection);
        } else {
            shareTask.reuseResult(silentMode);
            shareChannel.share(shareTask.getOutputPath(), shareTask.getCoverPath(),  shareTask.getThumbnail(), shareText,getActivity().getString(R.string.share_video_subtitle));
        }
    }

    @Override
    protected void startSaveVideo() {
        Logger.i(TAG, "start save video");
        // A save that starts while the fragment is not visible does nothing at all.
        boolean ret = isFragmentVisible();
        if (ret) {
            disablePlayButton();
            isSaving = true;

            // The music stops, the clock starts and the preview pauses before any encoding begins.
            musicController.stopMusic();
            saveStartTime = System.currentTimeMillis();
            EventReporter.report("video_decorate_save");

            // A face-level event is only sent when a face-level key has been set.
            if (!StringUtils.isEmpty(faceLevelKey)) {
                Map<String, String> eventParams = new HashMap<>();
                eventParams.put(faceLevelKey, faceLevelValue);
                EventReporter.report("facelevelify_level_chosed_onsave", eventParams);
            }

            if (null != videoFragment) {
                videoFragment.pause();
            }

            if (saveButton != null) {
                savingDialog.show(); //播放保存等待tips
                saveButton.showSaving();
                showSaveTips();
            }

            // The name is built without an extension; saveVideoFile and encodeVideo add ".mp4" or
            // ".gif". This local variable shadows the videoPath field.
            String name = IOUtil.generateBeautyFileName();
            String videoPath = IOUtil.getSaveDir(true);
            StringUtils.ensureDir(videoPath);
            videoPath = videoPath + "/" + name;

            Bitmap watermark = getCurrentBitmap();
            boolean hasWatermark = 3 == gridId;
            // The dynamic watermark path is read from setting 20080, with "default" as the
            // fallback. The long-video route never uses it.
            String watermarkDyncPath = AppContext.getInstance().getSettings().getString(20080, "default");
            if (isLongVideo) {
                saveVideoFile(videoPath, watermark);
            } else {
                encodeVideo(videoPath, hasWatermark, watermark, watermarkDyncPath);
            }
        }
    }

    void saveVideoFile(final String savePath, Bitmap watermark) {
        final String outputPath = savePath + ".mp4";
        // With no music, the file is copied on the io scheduler and the result handled on the main
        // thread. A false result and a thrown error both end in onSaveVideoFailed.
        if (StringUtils.isEmpty(mixAudioPath)) {
           Observable.defer(new Callable() {
                @Override
                public Object call() throws Exception {
                    return copyFileTask();
                }

                public Observable<Boolean> copyFileTask() {
                    return Observable.just(IOUtil.copyFileQuietly(new File(videoPath), new File(outputPath)));
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onCopyResult((Boolean) o);
                        }

                        public void onCopyResult(Boolean copied) throws Exception {
                            if (copied) {
                                onSaveVideoSucceeded(outputPath, true);
                            } else {
                                onSaveVideoFailed();
                            }
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onCopyError((Throwable) o);
                        }

                        public void onCopyError(Throwable throwable) throws Exception {
                            Logger.d(TAG, throwable.getMessage());
                            onSaveVideoFailed();
                        }
                    });
        } else {
            // With music, a composer mixes the audio. Both kinds get "empty" as the watermark
            // argument, and the GL route adds no filter when a watermark is already in place.
            if (CompatConfig.encoderConfig.useFfmpeg) {
                videoTask = new FFmpegVideoEffectComposer(videoPath, outputPath, watermark,
                        mixAudioPath, !silentMode, true, "empty", phoneDirection, phoneOrigDegress);
            } else {
                WatermarkFilter filter = watermarkAdded ? null
                        : new WatermarkFilter("empty", phoneDirection);
               videoTask = new VideoTaskGL(videoPath, watermark, mixAudioPath, outputPath, silentMode, true, filter, phoneOrigDegress);
            }

            videoTask.setListener(videoTaskListener);
            videoTask.start();
        }
    }

    void encodeVideo(String savePath, boolean useWatermark, Bitmap watermark, String watermarkDynamicPath) {
        // directMove needs gridId other than 3 and every isDirectSave condition. For example,
        // watermarkAdded true, no watermark bitmap, no music and not silent gives true; with
        // gridId 3, a composer runs instead.
        boolean directMove = !useWatermark && isDirectSave(watermark);
        // A GIF always goes through MaskVideoComposer into a .gif file, whatever directMove says.
        if (isGif) {
            final String outputPath = savePath + ".gif";
            videoTask = new MaskVideoComposer(videoPath, null, outputPath, false);
        } else {
            final String outputPath = savePath + ".mp4";
            if (CompatConfig.encoderConfig.useFfmpeg) {
                if (directMove) {
                    // A direct move hands off to saveVideoAsync, which builds its own output path
                    // and ignores savePath.
                    saveVideoAsync();
                } else {
                    // Once a watermark is already in the clip, the FFmpeg composer gets a null
                    // dynamic path, so none is added again.
                    String watermarkDyncPath = watermarkAdded ? null : watermarkDynamicPath;
                    videoTask = new FFmpegVideoEffectComposer(videoPath, outputPath, watermark,
                            mixAudioPath, !silentMode, true, watermarkDyncPath, phoneDirection, phoneOrigDegress);
                }
            } else {
                if (directMove) {
                    saveVideoAsync();
                } else {
                    // The GL filter is skipped only when a watermark is already present and none
                    // is forced by gridId 3.
                    WatermarkFilter filter = watermarkAdded && !useWatermark ? null
                            : new WatermarkFilter(watermarkDynamicPath, phoneDirection);
                   videoTask = new VideoTaskGL(videoPath, watermark, mixAudioPath, outputPath, silentMode, true, filter, phoneOrigDegress);
                }
            }
        }

        // The direct-move branches build no composer here, so this check keeps any leftover
        // videoTask from being started.
        if (videoTask != null && (isGif || !directMove)) {
            videoTask.setListener(videoTaskListener);
            videoTask.start();
        }
    }

    private boolean isDirectSave(Bitmap watermark) {
        // True only when a watermark is already present, the tool fragment gives no bitmap, no
        // music is mixed and sound is kept, so copying the clip gives the same result as
        // re-encoding it.
        return watermarkAdded && watermark == null && StringUtils.isEmpty(mixAudioPath) && !silentMode;
    }

    @Override
    protected void enterSharePage() {
        // collectReportData resets saveElapsed. As a result, for long videos the second call below
        // reports save_time -1, while reportJson keeps the measured value.
        JSONObject reportJO = collectReportData(2);
        String reportJson = reportJO.toString();

        if (isLongVideo) {
            EventReporter.reportJsonEvent("long_video_enter_share_page", collectReportData(2), EventChannel.TOUTIAO);
        } else {
            EventReporter.reportJsonEvent("video_enter_share_page", reportJO, EventChannel.TOUTIAO);
            EventReporter.report("video_decorate_send");
        }
        shareButton.setClickable(false);
        // Setting 20198 is cleared on every share entry. For short videos, 20237 is also cleared
        // when sendType is nonzero.
        AppContext.getInstance().getSettings().setInt(20198, 0);

        if (!isLongVideo) {
            if (sendType != 0) {
                AppContext.getInstance().getSettings().setInt(20237, 0);
            }
        }

        shareEntry.setVisibility(View.GONE);
        showSharePanel(reportJson);
    }

    @Override
    protected void onPauseCleanup() {
        // Any running composer is stopped and dropped. Then the preview player is released before
        // the base cleanup runs.
        if (videoTask != null) {
            videoTask.stop();
            videoTask = null;
        }

        if (null != videoFragment) {
            videoFragment.release();
        }
        super.onPauseCleanup();
    }

    @Override
    protected void onFragmentInvisible(FuFragment fragment) {
        Logger.i(TAG, "onFragmentInVisible");
        super.onFragmentInvisible(fragment);

        // Hiding the fragment pauses the preview and the music; onFragmentVisible plays them
        // again.
        if (videoFragment != null) {
            videoFragment.pause();
        }

        if (musicController != null) {
            musicController.onPause();
        }
    }

    @Override
    protected void onFragmentVisible() {
        Logger.i(TAG, "onFragmentVisible");
        super.onFragmentVisible();

        if (videoFragment != null) {
            videoFragment.play();
        }

        if (musicController != null) {
            musicController.onResume();
        }
    }

    @Override
    public void showPlayButton() {
        // The preview callbacks drive the play button: it is shown on request and hidden once
        // playback starts or the player is released.
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void started() {
        playButton.setVisibility(View.GONE);
    }

    @Override
    public void released() {
        playButton.setVisibility(View.GONE);
    }

    @Override
    boolean hasMixAudio() {
        // Music picked on this screen counts, and so does whatever the base class reports.
        return !StringUtils.isEmpty(mixAudioPath) || super.hasMixAudio();
    }

    @Override
    void reportDecorateInfo(HashMap<String, String> params) {
        if (musicController == null) {
            // The parameter keys and values are escaped strings and are sent as they are.
            params.put("\u97f3\u4e50", "\u65e0");
        } else {
            params.put("\u97f3\u4e50", musicController.getMusicName());
        }
        params.put("\u9759\u97f3", silentMode ? "true" : "false");
        // The duration is divided by 1000 and rounded, so 4600 becomes "5s".
        int length = (int) Math.round(IOUtil.getVideoDuration(videoPath) / 1000.0f);
        params.put("\u89c6\u9891\u65f6\u957f", length + "s");
        EventReporter.report("decorate_save_video_infoV2", (Map) params, new EventChannel[0]);
        // The flag passed on is whether a tool fragment exists.
        boolean hasFilter = toolFragment != null;
        ReportHelper.reportMusicInfo(hasFilter, musicController.getMusicName());
    }

    void loadVideoRatio() {
        try {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(videoPath);
            // The aspect ratio is width over height, so 720×1280 gives 0.5625. If the path is bad
            // or a dimension is missing, an exception is thrown and the screen's ratio is used
            // instead.
            int videoWidth = Integer.valueOf(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.valueOf(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            retr.release();

            contentRatio = (float) videoWidth / videoHeight;
        } catch (Exception e) {
            Logger.i(TAG, "load video info onPreviewAudioFailed");
            contentRatio = (float) DeviceInfo.getScreenWidth() / DeviceInfo.getScreenHeight();
        }
    }

    void reportVideoInfo() {
        ReportHelper.reportVideoDecorate(reportType, phoneDirection, reportTag, videoPath);
    }

    @Override
    public void setSilentMode(boolean silentMode) {
        // The preview is muted or unmuted right away, and the save state is refreshed for the new
        // setting.
        this.silentMode = silentMode;

        if (videoFragment != null) {
            if (silentMode) {
                videoFragment.mute();
            } else {
                videoFragment.unmute();
            }
        }

        refreshSaveState();
    }

    @Override
    public String getEyeLevelKey() {
        return "1302_save_video_decorate_eye_level";
    }

    @Override
    public String getFaceLevelKey() {
        return "1304_save_video_decorate_face_level";
    }

    @Override
    protected void onMixAudioChanged(int tagId, String mixAudioPath, String tagName) {
        // The silent switch only follows the music when mixing is enabled and both child fragments
        // exist. Clearing the music unchecks and disables it; picking music checks and enables it.
        if (videoFragment != null && toolFragment != null && mixAudioEnabled) {
            if (StringUtils.isEmpty(mixAudioPath)) { //不合并
                ((ToolFragment) toolFragment).setSilentChecked(false);
                ((ToolFragment) toolFragment).setSilentEnabled(false);
            } else { //合并音乐
                ((ToolFragment) toolFragment).setSilentChecked(true);
                ((ToolFragment) toolFragment).setSilentEnabled(true);
            }
        }
        // The path is recorded even when the switch was left alone, so later saves and shares see
        // the current choice.
        this.mixAudioPath = mixAudioPath;
        super.onMixAudioChanged(tagId, mixAudioPath, tagName);
    }

    private void reportSaveResult() {
        // Long videos send one save event; short videos send the reportLongVideoSave report first
        // and then their own save event.
        if (isLongVideo) {
            EventReporter.reportJsonEvent("long_video_save", collectReportData(2), EventChannel.TOUTIAO);
        } else {
            reportLongVideoSave();
            EventReporter.reportJsonEvent("video_save_video", collectReportData(2), EventChannel.TOUTIAO);
        }
    }

    @Override
    protected JSONObject collectReportData(int type) {
        // save_time is added and then reset to -1, so a measured value goes out only once. For
        // example, 1830 is sent on the first call and -1 on any later call.
        JSONObject infos = super.collectReportData(type);
        try {
            infos.put("save_time", saveElapsed);
            saveElapsed = -1;
        } catch (Exception e) {
            Logger.e(TAG, "error at collectBaseReportData :" + e.getMessage());
        }
        return infos;
    }

    @Override
    public void onPageSelected(boolean state) {
        super.onPageSelected(state);

        // The share entry stays hidden while the tool panel is open.
        if (toolFragment != null && toolFragment.isPanelShown()) {
            shareEntry.setVisibility(View.GONE);
        }
    }

    @Override
    public void cancel() {
        // Reached from the back key and the close button. It assumes the progress view has already
        // been inflated.
        shareProgressView.cancelProgress();
    }

    @Override
    public void onShareDone(ShareChannel shareChannel, String shareType, String shareId, Bitmap thumbBmp) {
        // The generator reports completion here, and this finishes the progress view that
        // startShareProgress started.
        shareProgressView.finish();
    }

    @Override
    public void onGenerateFailed() {
        // Posted to the main thread so the generator can report failure from any thread. The panel
        // stays up showing the failure text until it is closed.
        ThreadPoster.getInstance().postToMain(new Runnable() {
            @Override
            public void run() {
                generateText.setText(R.string.video_generate_failure);
                shareProgressView.stop();
            }
        });
    }
}
