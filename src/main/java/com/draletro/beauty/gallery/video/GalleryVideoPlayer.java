/*
 * Plays one local video file at a time into a TextureView that it adds to a caller-supplied
 * RelativeLayout, and reports lifecycle and progress to a PlayerListener. load opens the file, and
 * attach tears down any previous session, scales the view to the clip's shape and builds a
 * MediaPlayer that prepares asynchronously. Three flags, prepared, surfaceReady and playWhenReady,
 * are set by the prepare callback, the surface callbacks and the public controls, and playback
 * starts only once all three hold, whichever comes last. position carries the resume point across
 * pauses and surface loss, and callbacks are checked against the current mediaPlayer so a released
 * player is ignored.
 */
package com.draletro.beauty.gallery.video;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.FileInputStream;
import java.io.IOException;

public class GalleryVideoPlayer {
    PlayerListener listener;
    FileInputStream videoStream;
    TextureView textureView;
    MediaPlayer mediaPlayer;
    int position; //上次播放的位置
    boolean looping = false;
    /**
     * The caller's wish to play: set by attach, play and togglePlayback, cleared by pause,
     * completion and release, and checked in playWhenReady().
     */
    boolean playWhenReady = true;
    /**
     * True once the current player's onPrepared has fired; until then seekTo and duration queries
     * are skipped.
     */
    boolean prepared = false;
    /**
     * Changed only through setupSurface and reset by release.
     */
    boolean surfaceReady = false;
    // set once playback has reached the end
    boolean completed;
    Surface surface;
    RelativeLayout container;
    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                              int width, int height) {
            setupSurface(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The field is read before setupSurface(null) overwrites it, and the surface is
            // released only after the player has been detached from it.
            Surface oldSurface = GalleryVideoPlayer.this.surface;
            setupSurface(null);
            if (oldSurface != null) {
                oldSurface.release();
            }
            // Returning true lets the view release the SurfaceTexture.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            Logger.d("Movie.GalleryVideoWatcherWrap", "onPrepared:" + mp);
            // Ignores callbacks from a player that has since been released and replaced.
            if (mp == mediaPlayer) {
                prepared = true;
                if (listener != null) {
                    listener.onPrepared();
                }
                // Starts only if a surface is already attached and play is wanted; otherwise a
                // later surface callback or play() starts it.
                playWhenReady();
            }
        }
    };
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Only registered when not looping. The completed flag keeps a repeated completion
            // from firing the listener's onCompletion twice before the next start.
            if (mp == mediaPlayer && prepared && !completed) {
                if (listener != null) {
                    // Reports the duration as progress so a progress display ends full, because
                    // the once-per-second timer may have last fired up to a second earlier.
                    listener.onProgress(mediaPlayer.getDuration(), mediaPlayer.getDuration());
                    listener.onCompletion();
                }
                position = 0;
                // Cleared so that re-attaching a surface does not restart the finished clip on its
                // own; play() or togglePlayback() is needed.
                playWhenReady = false;
                completed = true;
            }
        }
    };


    /**
     * Reports progress once right away, then once per whole second of uptime while the player is
     * playing; the chain stops by itself when playback pauses or ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && prepared) {
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                if (listener != null) {
                    listener.onProgress(position, duration);
                }
                long now = SystemClock.uptimeMillis();
                // Rounds up to the next whole second: now 12345 gives next 13000, and an exact
                // 12000 also gives 13000.
                long next = now + (1000 - now % 1000);
                if (mediaPlayer.isPlaying()) {
                    handler.postAtTime(this, next);
                }
            }

        }
    };
    boolean muted = false;
    /**
     * Uses the main looper, so progress callbacks reach the listener on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    public GalleryVideoPlayer(Context context) {
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(surfaceListener);
    }

    /**
     * Does nothing for an empty path; if the file cannot be opened the stream stays null, and
     * attach returns without touching the current session.
     */
    public void load(RelativeLayout container, String videoPath, PlayerListener listener, boolean isloop) {
        if (StringUtils.isEmpty(videoPath)) {
            return;
        }
        FileInputStream is = null;
        try {
            is = new FileInputStream(videoPath);
        } catch (Exception e) {
            Logger.e("Movie.GalleryVideoWatcherWrap", "can't get fd from videoPath: " + videoPath);
        }
        attach(container, is, listener, isloop);
    }

    void attach(RelativeLayout container, FileInputStream videoStream, PlayerListener listener, boolean isloop) {
        if (videoStream == null) {
            return;
        }

        // Must run before the fields below are set, because release closes the old stream and
        // clears listener and playWhenReady.
        reset();

        playWhenReady = true;
        this.container = container;
        this.videoStream = videoStream;
        this.listener = listener;
        this.looping = isloop;
        fitTextureToVideo(textureView, videoStream);

        container.addView(textureView);
        // Set again because removeTextureView in reset cleared it.
        textureView.setSurfaceTextureListener(surfaceListener);

        initPlayer();
    }

    /**
     * Detaches the view from its container and frees the player and stream, leaving the object
     * ready for another attach.
     */
    public void reset() {
        removeTextureView();
        release();
    }


    /**
     * Clears the intent even when nothing is playing, so a player that is still preparing will not
     * start on its own; position is saved only if playback was running.
     */
    public void pause() {
        playWhenReady = false;
        if (mediaPlayer != null && prepared) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                position = mediaPlayer.getCurrentPosition();
            }
        }
    }

    /**
     * Flips the play intent and returns it; turning it on before the player is prepared or the
     * surface exists only postpones the start.
     */
    public boolean togglePlayback() {
        playWhenReady = !playWhenReady;
        if (playWhenReady) {
            playWhenReady();
        } else {
            if (mediaPlayer != null && prepared) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    position = mediaPlayer.getCurrentPosition();
                }
            }
        }
        return playWhenReady;
    }

    public void play() {
        playWhenReady = true;
        playWhenReady();
    }

    void initPlayer() {
        // The subclass hooks start and pause, so every start from any caller restarts the progress
        // chain and notifies the listener.
        mediaPlayer = new MediaPlayer() {
            @Override
            public void start() {
                Logger.d("Movie.GalleryVideoWatcherWrap", "start：");
                super.start();
                // Removing first keeps only one progress chain alive when start is called again.
                handler.removeCallbacks(progressRunnable);
                progressRunnable.run();
                if (listener != null)
                    listener.onStart();
            }

            @Override
            public void pause() {
                super.pause();
                if (listener != null)
                    listener.onPause();
            }
        };
        try {
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setDataSource(videoStream.getFD());
            mediaPlayer.setOnPreparedListener(preparedListener);
            // surface may still be null here; setupSurface hands it over later, once the texture
            // becomes available.
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
            if (muted) {
                mediaPlayer.setVolume(0, 0);
            } else {
                mediaPlayer.setVolume(1, 1);
            }
            // In looping mode no completion listener is installed, so listener.onCompletion never
            // fires.
            if (looping) {
                mediaPlayer.setLooping(true);
            } else {
                mediaPlayer.setOnCompletionListener(completionListener);
            }
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what,
                                      int extra) {
                    if (mp == mediaPlayer) {
                    }
                    return false;
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int arg1,
                                               int arg2) {
                    if (mp == mediaPlayer) {
                        if (textureView != null) {
                        }
                    }
                }
            });

            Logger.d("Movie.GalleryVideoWatcherWrap", "init MediaPlayer");
        } catch (IOException | RuntimeException e) {
            Logger.e("Movie.GalleryVideoWatcherWrap", "MediaPlayer init failed, "
                    + e.getMessage());
        }
    }

    /**
     * Stops and frees the player and calls onStop before the listener is dropped, then closes the
     * stream and returns every flag and the position to its start value; with no player only this
     * state reset runs.
     */
    void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;

            if (listener != null) {
                listener.onStop();
            }
        }

        StringUtils.closeQuietly(videoStream);
        videoStream = null;
        listener = null;
        playWhenReady = false;
        prepared = false;
        surfaceReady = false;
        completed = false;
        position = 0;
    }

    void removeTextureView() {
        Logger.d("Movie.GalleryVideoWatcherWrap", "removeTextureView");
        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
            if (container != null) {
                container.removeView(textureView);
            }
        }
    }

    /**
     * True only while the current player is actually playing, not while it is paused or preparing.
     */
    public boolean isShowing() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return true;
        }
        return false;
    }
    /**
     * Reads the clip's rotation and dimensions from the stream's file descriptor and scales the
     * texture so the clip keeps its shape on screen; on any failure the earlier transform is left
     * as it was.
     */
    private void fitTextureToVideo(TextureView textureView, FileInputStream stream) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(stream.getFD());
            int rotate = StringUtils.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            int w = StringUtils.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = StringUtils.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // A clip stored as 1920x1080 with rotation 90 is displayed as 1080x1920, so the fit
            // uses the swapped sizes.
            if (rotate == 90 || rotate == 270) {
                int temp = w;
                w = h;
                h = temp;
                //物理旋转
            }
            PointF videoSize = VideoSizeUtils.getFitSize(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight(), w, h);
            Matrix matrix = new Matrix();
            // scale the screen-sized texture around the screen center to the fitted video size
            matrix.setScale(videoSize.x / DeviceInfo.getScreenWidth(), videoSize.y / DeviceInfo.getScreenHeight(), DeviceInfo.getScreenWidth() / 2, DeviceInfo.getScreenHeight() / 2);
            textureView.setTransform(matrix);
        } catch (Exception e) {
            Logger.e("Movie.GalleryVideoWatcherWrap", "setupTextureWithSource failed, " + stream, e);
        }
    }

    /**
     * Stores the new surface, which is null when it is destroyed, and then resumes or pauses
     * playback to match.
     */
    private void setupSurface(Surface surface) {
        Logger.d("Movie.GalleryVideoWatcherWrap", "setupSurface:" + surface);

        this.surface = surface;

        surfaceReady = surface != null;
        if (mediaPlayer != null) {
            if (surfaceReady) {
                // After completion position is 0, so a completed clip restarts from the beginning.
                seek(completed ? Math.max(0, position - 500) : position);
            }
            // Passing null detaches the player from a surface that is about to be released.
            mediaPlayer.setSurface(surface);
        }

        if (surfaceReady) {
            playWhenReady();
        } else {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Saves the position before pausing, so the next surface attach can seek back to
                // it.
                position = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
            }
        }
    }


    /**
     * The only place playback starts: it needs a player, finished preparation, an attached surface
     * and the play intent, and it is retried from onPrepared, setupSurface, play and
     * togglePlayback.
     */
    private void playWhenReady() {
        Logger.d("Movie.GalleryVideoWatcherWrap", "playWhenReady, surfaceReady:" + surfaceReady + ", playReady:" + prepared +
                ",playwhenready:" + playWhenReady);
        if (mediaPlayer != null && prepared && surfaceReady && playWhenReady) {
            if (completed) {
                completed = false;
            }
            Logger.d("Movie.GalleryVideoWatcherWrap", "playWhenReady：" + position);
            mediaPlayer.start();
            // Seeking after start to the stored position also applies any seek that was requested
            // before preparation.
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Without a player the request is dropped; before preparation it is only stored, and
     * playWhenReady applies it when it starts the player.
     */
    public void seek(int millseconds) {
        if (mediaPlayer != null) {
            position = millseconds;
            if (prepared) {
                mediaPlayer.seekTo(position);
            }
        }
    }

    /**
     * Returns 0 until the current player is prepared.
     */
    public int getDuration() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getDuration();
        }
        return 0;
    }

    /** Silences (or restores) the sound, now and for players created later. */
    public void setMuted(boolean muted) {
        this.muted = muted;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(muted ? 0 : 1, muted ? 0 : 1);
        }
    }

    public boolean isPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Video Player's listener
     */
    public interface PlayerListener {
        void onPrepared();

        void onCompletion();

        void onProgress(int progress, int duration);

        void onStart();

        void onPause();

        void onStop();
    }
}
