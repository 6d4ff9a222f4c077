/*
 * Holds the chosen piece (id, path, name) and at most one MediaPlayer. The constructor reuses or
 * adds the list fragment in the container and links it back, so a tap in the list calls select.
 * select stops any playback, records the choice, tells the MusicCallback and starts a one-shot
 * preview, which is flagged by previewing and announced through Listener. playMusic instead starts
 * a looping player with no Listener calls. stopMusic releases the player and ends any preview, and
 * onPause/onResume pause and resume only a player that was playing. saveState/restoreState keep
 * the choice across recreation, but not the player.
 */
package com.draletro.beauty.decorate;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Music of a decorate page: a list of the music files in the music dir shown in a container, a
 * preview when one is chosen (heard by {@link Listener#onToggle}), and playback of the chosen
 * piece along with the video.
 */
public class MusicController {
    private static final String TAG = "MusicController";
    /**
     * These Bundle keys must match between saveState and restoreState.
     */
    private static final String KEY_ID = "decorate_music_id";
    private static final String KEY_PATH = "decorate_music_path";
    private static final String KEY_NAME = "decorate_music_name";

    public interface Listener {
        /** The music preview started (true) or ended (false). */
        void onToggle(boolean isPlaying);
    }

    private final Listener listener;
    private final MusicCallback callback;
    private MediaPlayer player;
    /**
     * True only while the one-shot preview started by select plays; endPreview clears it, so
     * onToggle(false) is sent once per preview.
     */
    private boolean previewing;
    /**
     * Set by onPause only for a player that was playing, so onResume never restarts a player that
     * was stopped or had finished.
     */
    private boolean pausedWhilePlaying;
    /**
     * -1 means no choice, the same id as the "no music" row.
     */
    private int musicId = -1;
    private String musicPath;
    private String musicName;

    public MusicController(FragmentManager manager, int containerId, Listener listener, MusicCallback callback) {
        this.listener = listener;
        this.callback = callback;
        // After recreation the manager may still hold the list fragment. It is reused to avoid a
        // second list, and its controller link is set again below because that link is not kept
        // with the fragment.
        Fragment existing = manager.findFragmentById(containerId);
        MusicListFragment list;
        if (existing instanceof MusicListFragment) {
            list = (MusicListFragment) existing;
        } else {
            list = new MusicListFragment();
            // commitAllowingStateLoss lets this run even after the state was saved, at the risk of
            // the transaction being lost.
            manager.beginTransaction().replace(containerId, list).commitAllowingStateLoss();
        }
        list.controller = this;
    }

    public void saveState(Bundle outState) {
        outState.putInt(KEY_ID, musicId);
        outState.putString(KEY_PATH, musicPath);
        outState.putString(KEY_NAME, musicName);
    }

    /** Takes back the choice saved by {@link #saveState} and tells the page about it again. */
    public void restoreState(Bundle savedState) {
        // Missing keys give id -1 and a null path and name.
        musicId = savedState.getInt(KEY_ID, -1);
        musicPath = savedState.getString(KEY_PATH);
        musicName = savedState.getString(KEY_NAME);
        // Only a non-empty path is announced again; restoring starts neither a preview nor
        // playback.
        if (!StringUtils.isEmpty(musicPath)) {
            callback.onMusicSelected(musicId, musicPath, musicName);
        }
    }

    /** Chooses a piece (an empty path: no music) and previews it. */
    public void select(int id, String path, String name) {
        // Stopping first releases any earlier player and sends onToggle(false) for a running
        // preview before the new choice is recorded.
        stopMusic();
        musicId = id;
        musicPath = path;
        musicName = name;
        callback.onMusicSelected(id, path, name);
        // An empty path, as in the "no music" row, sends onMusicStop instead of a preview.
        if (!StringUtils.isEmpty(path)) {
            previewing = true;
            if (start(false)) {
                listener.onToggle(true);
            } else {
                // If start failed, the flag is reset without any onToggle, so the Listener hears
                // nothing for this choice.
                previewing = false;
            }
        } else {
            callback.onMusicStop();
        }
    }

    /** Plays the chosen piece from the start, looping, along with the video. */
    public void playMusic() {
        // With nothing chosen this does nothing and leaves any current player as it is.
        if (StringUtils.isEmpty(musicPath)) {
            return;
        }
        stopMusic();
        // stopMusic has already cleared previewing, so this looping playback never triggers
        // onToggle. If start fails, player stays null.
        start(true);
    }

    public void stopMusic() {
        pausedWhilePlaying = false;
        if (player != null) {
            try {
                // stop throws IllegalStateException in some player states; that exception is
                // swallowed so that release still runs.
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        endPreview();
    }

    public void onPause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            pausedWhilePlaying = true;
        }
    }

    public void onResume() {
        if (player != null && pausedWhilePlaying) {
            player.start();
        }
        // The flag is cleared on every resume, whether or not playback restarted.
        pausedWhilePlaying = false;
    }

    public String getMusicName() {
        return StringUtils.nullToEmpty(musicName);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private boolean start(boolean loop) {
        MediaPlayer mp = new MediaPlayer();
        try {
            // A failure in setDataSource, prepare or start lands in the catch, which releases mp;
            // both callers ran stopMusic first, so player is null then.
            mp.setDataSource(musicPath);
            mp.setLooping(loop);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer p) {
                    // Comparing with the field ignores a completion from a player that has already
                    // been replaced or released.
                    if (p == player) {
                        // stopMusic ends the preview, sending onToggle(false), before the page
                        // hears onMusicStop.
                        stopMusic();
                        callback.onMusicStop();
                    }
                }
            });
            // prepare blocks the calling thread until the file is ready to play.
            mp.prepare();
            mp.start();
            // The field is set only after start succeeds, so a failed start never leaves a
            // half-made player behind.
            player = mp;
            return true;
        } catch (Exception e) {
            Logger.w(TAG, "cannot play %s", musicPath);
            mp.release();
            return false;
        }
    }

    private void endPreview() {
        if (previewing) {
            previewing = false;
            listener.onToggle(false);
        }
    }

    /** The music list: "no music" and every audio file in the music dir. */
    public static class MusicListFragment extends Fragment {
        MusicController controller;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.decorate_music_list, container, false);
            LinearLayout list = (LinearLayout) root.findViewById(R.id.decorate_ll_music_list);
            // The "no music" row: id -1 and an empty path, which select treats as no music.
            addItem(inflater, list, -1, "", getString(R.string.decorate_music_none));
            List<File> files = listMusic();
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                String name = f.getName();
                // The extension is dropped from the shown name: "song.mp3" shows as "song", while
                // ".wav" (dot at index 0) stays whole.
                int dot = name.lastIndexOf('.');
                // Ids are positions in the sorted, filtered list, so they change when files are
                // added to or removed from the music dir.
                addItem(inflater, list, i, f.getAbsolutePath(), dot > 0 ? name.substring(0, dot) : name);
            }
            return root;
        }

        private void addItem(LayoutInflater inflater, LinearLayout list, final int id, final String path, final String name) {
            TextView item = (TextView) inflater.inflate(R.layout.decorate_music_item, list, false);
            item.setText(name);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The controller stays null until a MusicController constructor links this
                    // fragment; until then taps do nothing.
                    if (controller != null) {
                        controller.select(id, path, name);
                    }
                }
            });
            list.addView(item);
        }

        static List<File> listMusic() {
            List<File> result = new ArrayList<>();
            File[] files = new File(AppConfig.musicDir).listFiles();
            // listFiles returns null when the dir is missing or cannot be read; the list then
            // holds only the "no music" row.
            if (files == null) {
                return result;
            }
            // Files are sorted by path name, which gives the order of the rows and so their ids.
            Arrays.sort(files);
            for (File f : files) {
                // The extension check ignores case, so "A.MP3" is accepted; directories are
                // skipped by isFile.
                String n = f.getName().toLowerCase(Locale.US);
                if (f.isFile() && (n.endsWith(".mp3") || n.endsWith(".m4a") || n.endsWith(".aac") || n.endsWith(".wav"))) {
                    result.add(f);
                }
            }
            return result;
        }
    }
}
