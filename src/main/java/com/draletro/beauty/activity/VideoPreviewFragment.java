/*
 * Reads the video path and ratio from the fragment arguments, creates a GalleryVideoPlayer when
 * the view is built and loads the video into the preview container at once. Lifecycle calls then
 * drive the player: onResume plays unless the host has flagged a music preview, onPause pauses,
 * and onDestroyView resets it. Player events go to the parent fragment only if it implements
 * PreviewListener, and are dropped otherwise. The loaded flag lets play() load the video again
 * after a release, and the muted flag is reapplied on every load.
 */
package com.draletro.beauty.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.draletro.beauty.gallery.video.GalleryVideoPlayer;
import com.draletro.beauty.uimodule.fragment.FuFragment;
import com.lemon.faceu.sdk.utils.Logger;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * Loop-plays the video of a decorate page through {@link GalleryVideoPlayer} and tells the page
 * (a {@link PreviewListener}) when playback starts, pauses and is released.
 */
public class VideoPreviewFragment extends FuFragment {
    private static final String TAG = "VideoPreviewFragment";

    /** What the page hosting the preview hears. */
    public interface PreviewListener {
        /** Playback paused or ended: offer the play button. */
        void showPlayButton();

        /**
         * Sent when the player reports onStart.
         */
        void started();

        /**
         * Sent when the player reports onStop.
         */
        void released();
    }

    /**
     * Comes from the "video_path" argument; while it is null, load() returns without touching the
     * player.
     */
    private String videoPath;
    /**
     * Read from the "content_ratio" argument (0 when absent) and used here only in the load log
     * line.
     */
    private float contentRatio;
    private RelativeLayout container;
    private GalleryVideoPlayer player;
    /**
     * True from a successful load until release(); play() loads again whenever it is false.
     */
    private boolean loaded;
    /**
     * Set by the host and read only in onResume.
     */
    private boolean musicPlaying;
    /**
     * Kept apart from the player so a mute chosen before the view exists, or before a reload, is
     * applied by load().
     */
    private boolean muted;

    /**
     * Each callback looks up the parent listener when the event arrives, so events are lost while
     * no parent implements PreviewListener; onPrepared and onProgress are ignored.
     */
    private final GalleryVideoPlayer.PlayerListener playerListener = new GalleryVideoPlayer.PlayerListener() {
        @Override
        public void onPrepared() {
        }

        @Override
        public void onCompletion() {
            PreviewListener l = previewListener();
            if (l != null) {
                l.showPlayButton();
            }
        }

        @Override
        public void onProgress(int progress, int duration) {
        }

        @Override
        public void onStart() {
            PreviewListener l = previewListener();
            if (l != null) {
                l.started();
            }
        }

        @Override
        public void onPause() {
            PreviewListener l = previewListener();
            if (l != null) {
                l.showPlayButton();
            }
        }

        @Override
        public void onStop() {
            PreviewListener l = previewListener();
            if (l != null) {
                l.released();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments videoPath stays null, so every later load is a no-op.
        Bundle args = getArguments();
        if (args != null) {
            videoPath = args.getString("video_path");
            contentRatio = args.getFloat("content_ratio", 0f);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.decorate_video_preview, parent, false);
        container = (RelativeLayout) root.findViewById(R.id.decorate_rl_preview_container);
        // A new player is made for each view; onDestroyView resets the previous one first.
        player = new GalleryVideoPlayer(inflater.getContext());
        // Loading here means the video is ready before onResume calls play().
        load();
        return root;
    }

    private void load() {
        // The container exists only after onCreateView, so a play() before that returns here and
        // leaves loaded false.
        if (container == null || videoPath == null) {
            return;
        }
        player.load(container, videoPath, playerListener, true);
        // Applied after load so the stored mute state also covers a reloaded video.
        player.setMuted(muted);
        loaded = true;
        Logger.d(TAG, "load %s ratio %f", videoPath, contentRatio);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A music preview keeps the video still; otherwise the video plays again on return.
        if (!musicPlaying) {
            resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses whether or not music is playing, so the video never runs in the background.
        pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the player before the view goes; loaded becomes false so a later play() reloads.
        release();
    }

    public void setMusicPlaying(boolean playing) {
        musicPlaying = playing;
    }

    public void play() {
        if (!loaded) {
            load();
        }
        // The player is null until onCreateView has run.
        if (player != null) {
            player.play();
        }
    }

    /** Plays on after a pause (or a release). */
    public void resume() {
        // Goes through play() so a released video is loaded again before it plays.
        play();
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public boolean isPlaying() {
        // Relies on the player's isShowing state; false before the player exists.
        return player != null && player.isShowing();
    }

    public void release() {
        // Guarded by loaded, so repeated calls reset the player only once per load.
        if (player != null && loaded) {
            player.reset();
            loaded = false;
        }
    }

    public void mute() {
        muted = true;
        if (player != null) {
            player.setMuted(true);
        }
    }

    public void unmute() {
        muted = false;
        if (player != null) {
            player.setMuted(false);
        }
    }

    /**
     * Null when there is no parent fragment or the parent does not implement the interface.
     */
    private PreviewListener previewListener() {
        Fragment parent = getParentFragment();
        return parent instanceof PreviewListener ? (PreviewListener) parent : null;
    }
}
