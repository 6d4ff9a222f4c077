/*
 * Drives the video decorate fragment inside DecorateHost on real short clips that ffmpeg makes on
 * the test machine, and checks results with ffprobe. open builds the host with the clip path in
 * the intent extras and returns the fragment. save taps the save button, waits for the fragment's
 * saved flags and returns the single new "beauty_" file in the save dir. surfaceReady hands the
 * preview a surface, because playback waits for one. ShadowMediaPlayer and
 * ShadowMediaMetadataRetriever supply the duration and metadata the platform cannot read here. The
 * helper waitUntil allows 30 s and advances the main looper clock as it polls, since encoding jobs
 * run on other threads.
 */
package com.draletro.beauty.decorate;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.gallery.video.GalleryVideoPlayer;
import com.draletro.beauty.share.ShareListView;
import com.draletro.beauty.uimodule.fragment.BaseActivity;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.ffmpeg.FFmpegTaskManager;
import com.lemon.faceu.common.ffmpeg.GridVideoCombineUtil;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.lemon.share.qq.QZoneShareActivity;
import com.meiyanmeizhuangzipaixangji.com.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video decorate page as the camera page opens it after a recording, with a short real clip
 * made by ffmpeg: preview, the save paths (copy, composer with/without sound, GIF, rotation),
 * sharing; and the gallery player and grid combine it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoDecorateTest {
    /**
     * The Robolectric application, used for files, string resources, permission grants and
     * broadcast records.
     */
    private Application app;
    /**
     * The host last built by open; tearDown destroys it and sets it to null, so a test that opens
     * a second page must destroy the first itself.
     */
    private ActivityController<DecorateHost> host;

    /** A page host as the camera page is: a BaseActivity holding the decorate fragment. */
    public static class DecorateHost extends BaseActivity {
        /**
         * Turns off BaseActivity's permission check for this host; setUp grants storage permission
         * itself.
         */
        @Override
        protected boolean needCheckPermission() {
            return false;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout content = new FrameLayout(this);
            // The fragment is added to this id, and open looks the fragment up by the same id.
            content.setId(R.id.fl_fragment_content_container);
            setContentView(content);
            // Adds the fragment only on a first create; on recreation the fragment manager
            // restores the one it already has.
            if (savedInstanceState == null) {
                VideoDecorateFragment page = new VideoDecorateFragment();
                // The intent extras become the fragment's arguments, including the "video_path"
                // that open puts in.
                page.setArguments(getIntent().getExtras());
                // commitNow attaches the fragment before onCreate returns, so it is in place once
                // setup() finishes.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fl_fragment_content_container, page).commitNow();
            }
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Camera registration, the init-thread wait and app storage are prepared in this order
        // before any page is opened.
        LaunchApp.registerCameras();
        LaunchApp.waitForInitThread();
        LaunchApp.useAppStorage();
        // Granted up front, so the save and share paths do not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every media source reports a 1000 ms duration and no preparation delay, so prepare
        // completes on the next idle and the player's duration reads 1000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Guarded because logoIsSavedUpright… calls tearDown itself inside its loop, which leaves
        // host null.
        if (host != null) {
            host.pause().stop().destroy();
            host = null;
        }
    }

    @Test
    public void previewPlaysTheRecordedVideoAndPauses() throws Exception {
        VideoDecorateFragment page = open(clip("rec.mp4", true), new Bundle());
        View playButton = page.rootView.findViewById(R.id.btn_play);
        // Playback starts only once the TextureView reports its surface, so this call is what
        // makes isPlaying true.
        surfaceReady(page.rootView);
        assertTrue(page.videoFragment.isPlaying());
        assertEquals(View.GONE, playButton.getVisibility());

        page.videoFragment.pause();
        assertFalse(page.videoFragment.isPlaying());
        assertEquals(View.VISIBLE, playButton.getVisibility());
        // The preview loops: a tap on play goes on from the paused place.
        playButton.performClick();
        assertTrue(page.videoFragment.isPlaying());
        // 2500 ms is past the 1000 ms clip, so a player that is still playing shows the preview
        // loops.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(page.videoFragment.isPlaying());
    }

    @Test
    public void plainSaveCopiesToTheSaveDirAndScansIt() throws Exception {
        Bundle args = new Bundle();
        // With the watermark marked as already added, the save takes the plain copy path instead
        // of the composer.
        args.putBoolean("is_watermark_already_add", true);
        File source = clip("rec.mp4", true);
        VideoDecorateFragment page = open(source, args);
        File saved = save(page, ".mp4");
        // Saved names are "beauty_" followed by 14 digits and the suffix.
        assertTrue(saved.getName().matches("beauty_\\d{14}\\.mp4"));
        // An equal length is the check that the file was copied unchanged rather than re-encoded.
        assertEquals(source.length(), saved.length());
        // The scan is asked for once the copy is done, on the saving thread.
        waitUntil(() -> {
            boolean scanned = false;
            // Copies the list first, because the saving thread can add broadcasts while this loop
            // walks it.
            for (Intent scan : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                // The loop goes over all broadcasts and ORs the matches, so any scan intent
                // carrying the saved path counts.
                scanned |= "com.lemon.faceu.action.scan_file".equals(scan.getAction())
                        && saved.getPath().equals(scan.getStringExtra("com.lemon.faceu.action.scan_file_key"));
            }
            return scanned;
        });
    }

    @Test
    public void composedSaveKeepsTheSoundUnlessSilent() throws Exception {
        VideoDecorateFragment page = open(clip("rec.mp4", true), new Bundle());
        File normal = save(page, ".mp4");
        assertEquals("audio,video", streams(normal));
        assertTrue(normal.delete());

        // The sound switch of the tool bar makes the next save silent.
        ((CheckBox) page.rootView.findViewById(R.id.decorate_cb_silent)).setChecked(true);
        File silent = save(page, ".mp4");
        assertEquals("video", streams(silent));
        // The composer keeps the recording's 320x240 size.
        assertEquals("320x240", size(silent));
    }

    @Test
    public void musicOrLogoAfterASaveMakesTheNextSaveWriteANewFile() throws Exception {
        File music = new File(AppConfig.musicDir, "tone.m4a");
        music.getParentFile().mkdirs();
        // A 1 s 440 Hz AAC tone written into musicDir before the page opens; the test then taps
        // child 1 of the music list.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440",
                "-t", "1", "-c:a", "aac", music.getPath()).inheritIO().start().waitFor());
        // Silent: the recording's sound is left out, music is not.
        VideoDecorateFragment page = open(clip("rec.mp4", true), new Bundle());
        ((CheckBox) page.rootView.findViewById(R.id.decorate_cb_silent)).setChecked(true);
        // With the silent box checked and no music chosen, the output holds only a video stream.
        assertEquals("video", streams(save(page, ".mp4")));

        // Music chosen after the save: the next save holds it.
        ((ViewGroup) page.rootView.findViewById(R.id.decorate_ll_music_list)).getChildAt(1).performClick();
        // A change after a save must produce a fresh composed file; the recording is still silent
        // here, so the audio stream comes from the music.
        assertEquals("audio,video", streams(save(page, ".mp4")));
        ((CheckBox) page.rootView.findViewById(R.id.decorate_cb_mark)).setChecked(true);
        // The logo change is saved as well; save checks that exactly one new file appears.
        save(page, ".mp4");

        // A recording without sound takes the music alone.
        host.pause().stop().destroy();
        page = open(clip("mute.mp4", false), new Bundle());
        ((ViewGroup) page.rootView.findViewById(R.id.decorate_ll_music_list)).getChildAt(1).performClick();
        assertEquals("audio,video", streams(save(page, ".mp4")));
    }

    @Test
    public void failedShareVideoPanelClosesOnCloseAndOnBack() throws Exception {
        File source = clip("rec.mp4", true);
        VideoDecorateFragment page = open(source, new Bundle());
        // Deleting the source makes the share video generation fail, which brings up the failure
        // text.
        assertTrue(source.delete());
        page.rootView.findViewById(R.id.decorate_btn_share).performClick();
        // The first pass closes the panel with its close button and the second with the back key;
        // both must hide rl_progress.
        for (int i = 0; i < 2; i++) {
            page.rootView.findViewWithTag("SHARE_TYPE_QZONE").performClick();
            final TextView text = (TextView) page.rootView.findViewById(R.id.tv_video_generate);
            waitUntil(() -> app.getString(R.string.video_generate_failure).equals(text.getText().toString()));
            if (i == 0) {
                page.rootView.findViewById(R.id.iv_share_generator_close).performClick();
            } else {
                // The key is sent to the host activity, so the back handling must reach the
                // fragment's panel.
                host.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            assertEquals(View.GONE, page.rootView.findViewById(R.id.rl_progress).getVisibility());
        }
    }

    @Test
    public void gifSaveMakesA240SquareGif() throws Exception {
        Bundle args = new Bundle();
        // The GIF flag makes the save write a GIF, which must come out 240x240 from the 320x240
        // clip.
        args.putBoolean("is_Gif", true);
        File gif = save(open(clip("rec.mp4", true), args), ".gif");
        assertEquals("gif", probe(gif, "-select_streams", "v:0", "-show_entries", "stream=codec_name"));
        assertEquals("240x240", size(gif));
    }

    @Test
    public void turnedRecordingIsSavedUpright() throws Exception {
        Bundle args = new Bundle();
        args.putBoolean("is_watermark_already_add", true);
        // A 90 degree phone angle means the 320x240 recording is saved turned, so the output is
        // 240x320 and keeps its sound.
        args.putInt("phoneOrigDegress", 90);
        File saved = save(open(clip("rec.mp4", true), args), ".mp4");
        assertEquals("240x320", size(saved));
        assertEquals("audio,video", streams(saved));
    }

    @Test
    public void logoIsSavedUprightInTheBottomCornerOfAnUprightAndATurnedRecording() throws Exception {
        File black = new File(app.getFilesDir(), "black.mp4");
        // A black 720x1280 clip, so the white logo is the only bright area in the frame.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i", "color=black:size=720x1280:rate=15",
                "-t", "2", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", black.getPath()).inheritIO().start().waitFor());
        // What the platform's retriever reads off the recording.
        ShadowMediaMetadataRetriever.addMetadata(black.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(black.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        for (int degrees : new int[] {0, 90}) {
            Bundle args = new Bundle();
            args.putBoolean("is_watermark_already_add", true);
            args.putInt("phoneOrigDegress", degrees);
            VideoDecorateFragment page = open(black, args);
            page.rootView.findViewById(R.id.decorate_tab_mark).performClick();
            page.rootView.findViewById(R.id.decorate_cb_mark).performClick();
            File saved = save(page, ".mp4");
            // 0 degrees keeps 720x1280; 90 degrees swaps the sides to 1280x720.
            int w = degrees == 0 ? 720 : 1280, h = degrees == 0 ? 1280 : 720;
            assertEquals(w + "x" + h, size(saved));
            // The white 124x40 logo's box in the first frame.
            Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", saved.getPath(), "-frames:v", "1",
                    "-f", "rawvideo", "-pix_fmt", "gray", "-").start();
            byte[] frame = p.getInputStream().readAllBytes();
            assertEquals(0, p.waitFor());
            // Starts with an empty box (left past the right edge, right at -1), so the first
            // bright pixel sets all four sides.
            int left = w, right = -1, top = h, bottom = -1;
            for (int i = 0; i < frame.length; i++) {
                // & 0xff turns the signed byte into 0..255; above 128 counts as part of the logo
                // against the black.
                if ((frame[i] & 0xff) > 128) {
                    // i % w is the column and i / w the row; with w = 720, byte 721 is column 1 of
                    // row 1.
                    left = Math.min(left, i % w);
                    right = Math.max(right, i % w);
                    top = Math.min(top, i / w);
                    bottom = Math.max(bottom, i / w);
                }
            }
            String box = degrees + ": " + left + "," + top + " " + (right - left + 1) + "x" + (bottom - top + 1);
            // The box's width over its height must be within 0.2 of 124/40 = 3.1, whatever scale
            // the logo is drawn at.
            assertEquals(box, 124f / 40f, (right - left + 1f) / (bottom - top + 1f), 0.2f);
            // The box must start in the left quarter and reach the bottom quarter; for 720x1280
            // that means left < 180 and bottom > 960.
            assertTrue(box, left < w / 4 && bottom > h * 3 / 4);
            // Destroys this pass's host before the next pass opens another.
            tearDown();
        }
    }

    @Test
    public void sharePanelListsChannelsAndQZoneGetsTheGeneratedVideo() throws Exception {
        final VideoDecorateFragment page = open(clip("rec.mp4", true), new Bundle());
        page.rootView.findViewById(R.id.decorate_btn_share).performClick();
        ShareListView list = (ShareListView) page.rootView.findViewById(R.id.share_lv_channels);
        List<String> channels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            channels.add((String) list.getChildAt(i).getTag());
        }
        // Exactly these four channel tags, in this order, as the list's children.
        assertEquals(Arrays.asList("SHARE_TYPE_TECENTQQ", "SHARE_TYPE_QZONE", "SHARE_TYPE_MICROBLOG", "SHARE_TYPE_DEFAULT"), channels);

        list.findViewWithTag("SHARE_TYPE_QZONE").performClick();
        final Activity activity = host.get();
        final Intent[] started = new Intent[1];
        // The lambda stores the popped intent in the array, so the one it saw is kept for the
        // asserts.
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(QZoneShareActivity.class.getName(), started[0].getComponent().getClassName());
        File shared = new File(started[0].getStringExtra("key_filepath"));
        // Canonical paths are compared, so the same directory given in two different path forms
        // still matches.
        assertEquals(new File(AppConfig.shareDir).getCanonicalPath(), shared.getParentFile().getCanonicalPath());
        assertEquals("audio,video", streams(shared));

        // QQ is not on this device: the share activity says so and closes.
        ActivityController<QZoneShareActivity> qzone = Robolectric.buildActivity(QZoneShareActivity.class, started[0]).setup();
        // With the needed app absent, the share activity finishes during setup.
        assertTrue(qzone.get().isFinishing());
        qzone.pause().stop().destroy();
    }

    @Test
    public void systemShareSendsTheVideoAsContentUri() throws Exception {
        File source = clip("rec.mp4", true);
        VideoDecorateFragment page = open(source, new Bundle());
        page.rootView.findViewById(R.id.decorate_btn_share).performClick();
        page.rootView.findViewWithTag("SHARE_TYPE_DEFAULT").performClick();
        Intent chooser = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the type, the stream URI and the
        // read grant.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.meiyanmeizhuangzipaixangji.com.provider", uri.getAuthority());
        // Without the read grant, the target app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void galleryPlayerLoadsPlaysPausesSeeksAndCompletes() throws Exception {
        final List<String> events = new ArrayList<>();
        // -1 marks that no progress has been reported yet, so reading 1000 later proves a final
        // progress report came.
        final AtomicInteger lastProgress = new AtomicInteger(-1);
        GalleryVideoPlayer player = new GalleryVideoPlayer(app);
        RelativeLayout container = new RelativeLayout(app);
        player.load(container, clip("clip.mp4", false).getPath(), new GalleryVideoPlayer.PlayerListener() {
            public void onPrepared() { events.add("prepared"); }
            public void onCompletion() { events.add("completed"); }
            public void onProgress(int progress, int duration) { lastProgress.set(progress); }
            public void onStart() { events.add("start"); }
            public void onPause() { events.add("pause"); }
            public void onStop() { events.add("stop"); }
        }, false);
        // With no preparation delay, onPrepared arrives on this idle, but nothing plays before the
        // surface is ready.
        shadowOf(getMainLooper()).idle();
        assertEquals("[prepared]", events.toString());
        assertEquals(1000, player.getDuration());
        // Playback waits for the surface.
        surfaceReady(container);
        assertEquals("[prepared, start]", events.toString());
        assertTrue(player.isShowing());

        player.pause();
        assertFalse(player.isShowing());
        // A seek while paused; the following play resumes from 600 ms and adds a second "start".
        player.seek(600);
        player.play();
        assertEquals("[prepared, start, pause, start]", events.toString());

        // From 600 ms the 1 s clip ends within half a second.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(450));
        assertEquals("[prepared, start, pause, start, completed]", events.toString());
        assertEquals(1000, lastProgress.get());
        assertFalse(player.isPlayWhenReady());
        // reset removes the player's view from the container.
        player.reset();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void gridCombinePutsTwoOrFourClipsSideBySide() throws Exception {
        File a = clip("a.mp4", false);
        File b = clip("b.mp4", false);
        File two = new File(app.getFilesDir(), "two.mp4");
        // Two 320x240 clips laid out 2 by 1 in a 640x240 frame; combine returns "ok" only from
        // onSuccess.
        assertEquals("ok", combine(two, (cb) -> GridVideoCombineUtil.combineGrid(2, 1, Arrays.asList(a.getPath(), b.getPath()),
                640, 240, false, false, two.getPath(), cb)));
        assertEquals("640x240", size(two));

        File four = new File(app.getFilesDir(), "four.mp4");
        // Four clips into a 320x240 frame with these flags; the result must keep that size and
        // hold only a video stream.
        assertEquals("ok", combine(four, (cb) -> GridVideoCombineUtil.combineGrid(2, 2, Arrays.asList(a.getPath(), b.getPath(), b.getPath(), a.getPath()),
                320, 240, true, false, four.getPath(), cb)));
        assertEquals("320x240", size(four));
        assertEquals("video", streams(four));
    }

    // ---- helpers ----

    private VideoDecorateFragment open(File video, Bundle args) {
        // Puts the path into the caller's Bundle, then copies the whole Bundle into the intent
        // extras for DecorateHost.
        Intent intent = new Intent(app, DecorateHost.class);
        args.putString("video_path", video.getPath());
        intent.putExtras(args);
        host = Robolectric.buildActivity(DecorateHost.class, intent).setup();
        // Idles so work the fragment posted during setup runs before the test touches it.
        shadowOf(getMainLooper()).idle();
        return (VideoDecorateFragment) host.get().getSupportFragmentManager()
                .findFragmentById(R.id.fl_fragment_content_container);
    }

    /** Taps save and waits for the page to report it saved; returns the one new file. */
    private File save(final VideoDecorateFragment page, String suffix) throws Exception {
        // Removes earlier "beauty_" files, so the one-file check afterwards sees only this save;
        // listFiles gives null for a missing dir.
        File[] old = new File(IOUtil.getSaveDir(true)).listFiles((d, name) -> name.startsWith("beauty_"));
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        page.rootView.findViewById(R.id.decorate_btn_save).performClick();
        // Waits for both flags: saved set and saving cleared, so the file is complete when it is
        // listed.
        waitUntil(() -> page.isVideoSaved && !page.isSaving);
        File dir = new File(IOUtil.getSaveDir(true));
        File[] files = dir.listFiles((d, name) -> name.startsWith("beauty_") && name.endsWith(suffix));
        assertNotNull(files);
        // Exactly one new file with the suffix, which is then returned.
        assertEquals(1, files.length);
        return files[0];
    }

    /** The system hands the preview its surface. */
    private static void surfaceReady(View root) {
        // The first TextureView found depth-first under root is taken as the preview.
        TextureView texture = find(root, TextureView.class);
        assertNotNull(texture);
        // Calls the view's own listener with a fresh SurfaceTexture and a 320x240 size, then idles
        // so the player's reaction runs.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search that checks a view before its children and returns the first match, or
     * null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs an engine job and waits for its callback: "ok" or "failed". */
    private static String combine(File out, Function<FFmpegTaskManager.Callback, String> job) throws Exception {
        // A one-element array, so the anonymous callback can set the result the waiting loop
        // reads.
        final String[] result = new String[1];
        // The job's return value must be non-null; the wait then ends when either callback sets
        // the result.
        assertNotNull(job.apply(new FFmpegTaskManager.Callback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onFailure() { result[0] = "failed"; }
        }));
        waitUntil(() -> result[0] != null);
        return result[0];
    }

    /** A 1 s 320x240 clip (with a tone when sound), as the recorder leaves it. */
    private File clip(String name, boolean sound) throws Exception {
        File dir = new File(app.getFilesDir(), "clips");
        dir.mkdirs();
        File out = new File(dir, name);
        // A 320x240 test pattern at 15 fps as the first input.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=15"));
        if (sound) {
            // A second input with a 440 Hz tone, used only for clips with sound.
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440"));
        }
        // -t 1 cuts the output to 1 s; libx264 ultrafast in yuv420p keeps encoding fast.
        cmd.addAll(Arrays.asList("-t", "1", "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p"));
        if (sound) {
            cmd.addAll(Arrays.asList("-c:a", "aac"));
        }
        cmd.add(out.getPath());
        // ffmpeg must exit with 0; inheritIO sends its errors to the test output.
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        if (sound) {
            // What the platform's retriever reads off a recording with sound.
            ShadowMediaMetadataRetriever.addMetadata(out.getPath(), MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
        return out;
    }

    private static String streams(File file) throws Exception {
        // One codec_type per line, sorted so the result reads "audio,video" whatever order the
        // streams are in.
        List<String> types = new ArrayList<>(Arrays.asList(
                probe(file, "-show_entries", "stream=codec_type").split("\n")));
        Collections.sort(types);
        return String.join(",", types);
    }

    private static String size(File file) throws Exception {
        // The later -of replaces the "csv=p=0" that probe puts first, so width and height come out
        // as "320x240".
        return probe(file, "-select_streams", "v:0", "-show_entries", "stream=width,height", "-of", "csv=p=0:s=x");
    }

    private static String probe(File file, String... query) throws Exception {
        // Builds an ffprobe call with quiet logging and bare csv output, then the query and the
        // file.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-of", "csv=p=0"));
        cmd.addAll(Arrays.asList(query));
        cmd.add(file.getPath());
        // Stderr is merged into the output, so an ffprobe error shows up in the failure message
        // below.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Trims each line and skips blank ones, joining the rest with newlines.
                if (!line.trim().isEmpty()) {
                    out.append(out.length() > 0 ? "\n" : "").append(line.trim());
                }
            }
        }
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 30 s, longer than in the other test classes, because ffmpeg jobs run on the saving and
        // engine threads.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The main clock goes on with the wall clock, so delayed UI steps (progress ticks) run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
