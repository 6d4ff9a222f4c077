/*
 * Robolectric tests of WebJSActivity. Each test opens the page from an intent, lets the main
 * looper run, and then acts through the clients, listeners and JsBridge that the activity gave the
 * shadow web view. Answers are read from the last loaded URL, started intents, toasts, written
 * files and the loopback server's request log. Every activity opened through open() is recorded
 * and destroyed in tearDown. The static helpers page(), webView(), call(), waitUntil() and
 * PIC_DATA are shared with the other tests of the package. Saved and shared pictures are found by
 * the hash of their source string, the name the app gives them.
 */
package com.draletro.beauty.webjs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.draletro.beauty.LaunchApp;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.events.SharePicToWeixinEvent;
import com.lemon.faceu.common.web.JsBridge;
import com.lemon.faceu.common.web.SafeWebView;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.meiyanmeizhuangzipaixangji.com.R;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The H5 page (WebJSActivity) started as the app starts it, and the calls its page's script makes
 * through window.LMApiCoreAndroid. Robolectric's WebView runs no script, so each call goes to the
 * bridge object the activity gave the web view, as the page's call() does, and the answer is read
 * from what the activity loads into the web view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebJSActivityTest {
    /**
     * A data URI of a small PNG, used as a picture source. Files made from it are named with
     * DeviceInfo.hash of this whole string.
     */
    static final String PIC_DATA = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGPQWHAHK2IYWhIA2iBpAVZ6tYUAAAAASUVORK5CYII=";
    /**
     * The action of ScoreGuide's intent; the deep-link route sets it too, and the tests resolve it
     * to WebJSActivity.
     */
    private static final String ACTION = "com.draletro.beauty.open.web.webjs.WebJSActivity";

    private Application app;
    /**
     * Controllers opened by open(), destroyed in tearDown so that no activity outlives its test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted before any activity is built, along with mounted storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The same app setup, in the same order, as DeepLinkWebViewActivityTest.
        LaunchApp.registerCameras();
        LaunchApp.waitForInitThread();
        LaunchApp.useAppStorage();
    }

    @After
    public void tearDown() {
        // Only activities opened through open() are in the list; others are destroyed by the tests
        // that build them.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void scoreGuideIntentOpensThePageWithItsPlaceholdersAndBackCloses() {
        // __DID__ is a placeholder that the activity replaces with the device id before loading.
        String url = page() + "?d=__DID__";
        Intent intent = scoreGuideIntent(url);
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(WebJSActivity.class.getName(), target.activityInfo.name);

        WebJSActivity activity = open(intent);
        ShadowWebView web = shadowOf(webView(activity));
        String did = AppContext.getInstance().getDeviceId();
        // With no device id, the placeholder becomes the text "null": for an empty id, the loaded
        // URL ends in "?d=null".
        assertEquals(page() + "?d=" + (did == null || did.isEmpty() ? "null" : did), web.getLastLoadedUrl());
        // The user agent keeps its base text and gains " beauty_me_" followed by the app version.
        assertTrue(webView(activity).getSettings().getUserAgentString()
                .endsWith(" beauty_me_" + AppContext.getInstance().getAppVersion()));
        assertNotNull(web.getJavascriptInterface("LMApiCoreAndroid"));

        // The title the page reports becomes the title bar's text.
        web.getWebChromeClient().onReceivedTitle(webView(activity), "JS bridge check");
        assertEquals("JS bridge check", ((TextView) activity.findViewById(R.id.tv_title_bar_title)).getText().toString());
        activity.findViewById(R.id.tv_title_bar_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageArgumentsComeFromTheExtraTheWebCommandOrTheConfig() {
        // No address: nothing to show.
        WebJSActivity empty = open(new Intent(app, WebJSActivity.class));
        // With no address extra, the activity finishes during setup.
        assertTrue(empty.isFinishing());

        // A "web" command uri with url=config opens the address the config stored.
        AppContext.getInstance().getSettings().setString(20195, page() + "?from=config");
        // url=config names no address itself, so the page loaded is the one stored in setting
        // 20195 just above.
        Intent command = new Intent(app, WebJSActivity.class)
                .putExtra("uri_cmd_full", Uri.parse("beauty://web?url=config"));
        WebJSActivity fromConfig = open(command);
        assertEquals(page() + "?from=config", shadowOf(webView(fromConfig)).getLastLoadedUrl());

        // A route hands the address over as "url".
        WebJSActivity routed = open(new Intent(app, WebJSActivity.class).putExtra("url", page()));
        // The "url" extra is loaded as given.
        assertEquals(page(), shadowOf(webView(routed)).getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorShowsReloadAndOnlyWebSchemesLoadInThePage() {
        WebJSActivity activity = open(scoreGuideIntent(page()));
        WebView web = webView(activity);
        // The client the activity set, called directly as the web view would call it.
        WebViewClient client = shadowOf(web).getWebViewClient();
        View reload = activity.findViewById(R.id.tv_reloading);

        // An error of another resource leaves the page shown.
        client.onReceivedError(web, request(LoopbackServer.getBaseUrl() + "web/missing.png"), error());
        // request() always reports a main-frame request, so the image failure is told apart from
        // the page failure by its URL alone.
        assertEquals(View.GONE, reload.getVisibility());
        client.onReceivedError(web, request(page()), error());
        assertEquals(View.VISIBLE, reload.getVisibility());
        // The failed page's web view is hidden while the reload text shows.
        assertEquals(View.GONE, web.getVisibility());
        // The error sticks when the failed page finishes; the reload text loads it again.
        client.onPageFinished(web, page());
        assertEquals(View.VISIBLE, reload.getVisibility());
        reload.performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, reload.getVisibility());
        // The reload text calls WebView.reload once rather than loading the address again.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/a"));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/a"));
        assertTrue(client.shouldOverrideUrlLoading(web, "beauty://webjs/open?url=x"));
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///etc/passwd"));
    }

    @Test
    public void jsShareShowsThePanelAndSharesThePictureToTheChosenChannel() throws Exception {
        WebJSActivity activity = open(scoreGuideIntent(page()));
        final List<SharePicToWeixinEvent> events = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public boolean onEvent(Event event) {
                events.add((SharePicToWeixinEvent) event);
                return false;
            }
        };
        // Unregistered in finally, because the bus is one shared instance.
        EventBus.getInstance().register("SharePicToWeixinEvent", listener);
        try {
            // The topic has no trailing space here, so the Weibo text is "#beauty" run straight
            // into the page URL.
            call(activity, "share", "{\"fileName\":\"" + PIC_DATA + "\",\"pageUrl\":\"" + page() + "\",\"topic\":\"#beauty\"}", "");
            View panel = activity.findViewById(R.id.share_items_container);
            assertEquals(View.VISIBLE, panel.getVisibility());
            // The shared picture is written to AppConfig.shareDir as hash(PIC_DATA).jpg, off the
            // main thread, hence the wait below.
            final File picture = new File(AppConfig.shareDir, DeviceInfo.hash(PIC_DATA) + ".jpg");
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return picture.isFile();
                }
            });

            // The channel buttons are found by their tags inside the panel.
            panel.findViewWithTag("weixin").performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(1, events.size());
            assertEquals(picture.getPath(), events.get(0).picPath);
            // Type 0 is what the WeChat button posts, and DeepLinkWebViewActivityTest checks the
            // same value.
            assertEquals(0, events.get(0).type);
            // The share channel hands the picture on to the system share (WeChat is not installed).
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The stream is a URI whose path ends in the picture's file name.
            assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(picture.getName()));

            // Weibo shares the page's link, after the topic.
            panel.findViewWithTag("weibo").performClick();
            shadowOf(getMainLooper()).idle();
            // Each share goes through a chooser, so the Weibo text sits in the wrapped intent.
            Intent link = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("#beauty" + page(), link.getStringExtra(Intent.EXTRA_TEXT));

            // Back closes the panel before the page.
            activity.onBackPressed();
            // 500 ms of looper time runs the delayed part of closing the panel before its
            // visibility is read.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.GONE, panel.getVisibility());
            assertFalse(activity.isFinishing());
        } finally {
            EventBus.getInstance().unregister("SharePicToWeixinEvent", listener);
        }
    }

    @Test
    public void jsSaveStoresDataAndHttpPicturesInTheGallery() throws Exception {
        WebJSActivity activity = open(scoreGuideIntent(page()));
        // The data URI is stored as a picture. The success toast comes from work off the main
        // thread, so the test waits for it.
        call(activity, "save", "{\"fileName\":\"" + PIC_DATA + "\"}", "");
        waitForToast(activity.getString(R.string.str_save_file_success));
        assertTrue(savedFile(PIC_DATA).isFile());

        String picUrl = LoopbackServer.getBaseUrl() + "web/share_pic.png";
        // An http address is downloaded from the loopback server before it is saved.
        call(activity, "save", "{\"fileName\":\"" + picUrl + "\"}", "");
        // waitForToast reset the toasts after the first match, so this wait needs a new toast to
        // pass.
        waitForToast(activity.getString(R.string.str_save_file_success));
        assertTrue(savedFile(picUrl).length() > 0);
        assertTrue(LoopbackServer.getInstance().requests().contains("GET /web/share_pic.png"));
    }

    @Test
    public void jsSaveOfABadRequestOrAMissingPictureSavesNothing() throws Exception {
        WebJSActivity activity = open(scoreGuideIntent(page()));
        // Neither a request without fileName nor text that is not JSON shows a toast or closes the
        // page.
        call(activity, "save", "{}", "");
        call(activity, "save", "not json", "");
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());

        String missing = LoopbackServer.getBaseUrl() + "web/missing_pic.png";
        // The server has no such picture, so the failure toast shows and no file is left behind.
        call(activity, "save", "{\"fileName\":\"" + missing + "\"}", "");
        waitForToast(activity.getString(R.string.str_save_file_failed));
        assertFalse(savedFile(missing).exists());
    }

    @Test
    public void jsGetInfoAnswersThePageCallbackWithTheDeviceInfo() throws Exception {
        WebJSActivity activity = open(scoreGuideIntent(page()));
        // The params argument names the page's callback, which the answer script calls.
        call(activity, "getInfo", "{}", "onDeviceInfo");
        String script = shadowOf(webView(activity)).getLastLoadedUrl();
        // The answer is loaded as a javascript: URL that calls the callback with a JSON object, so
        // the JSON sits between this prefix and the final ')'.
        String prefix = "javascript:LMApiCore.invokeWebMethod(onDeviceInfo,";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(")"));
        JSONObject info = new JSONObject(script.substring(prefix.length(), script.length() - 1)).getJSONObject("deviceInfo");
        assertEquals(AppContext.getInstance().getAccount().getUid(), info.getString("uid"));
        JSONObject header = info.getJSONObject("header");
        assertEquals(AppConfig.CHANNEL, header.getString("ch"));
        assertEquals(AppContext.getInstance().getAppVersion(), header.getString("appvr"));
        // The signature's value is not fixed, so only its presence is checked.
        assertFalse(header.getString("HDR-Sign").isEmpty());
    }

    @Test
    public void jsDeepLinkRoutesToThePageItNames() {
        WebJSActivity activity = open(scoreGuideIntent(page()));
        String target = LoopbackServer.getBaseUrl() + "config/h5/activity.html";
        // Uri.encode keeps the target's own ':', '/' and '?' inside the url parameter, so the
        // route hands over the whole address.
        call(activity, "deepLink", "{\"deepLink\":\"beauty://webjs/open?url=" + Uri.encode(target) + "\"}", "");
        // Started from the application context, which is why the NEW_TASK flag is checked below.
        Intent routed = shadowOf(app).getNextStartedActivity();
        assertEquals(ACTION, routed.getAction());
        assertEquals(target, routed.getStringExtra("url"));
        // key_route_child carries the link's path segment, here "open".
        assertEquals("open", routed.getStringExtra("key_route_child"));
        assertTrue((routed.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The route's intent opens the named page.
        routed.addCategory(Intent.CATEGORY_DEFAULT);
        // CATEGORY_DEFAULT is added because startActivity resolves implicit intents with it, so
        // resolveActivity matches the way a real start would.
        ResolveInfo info = app.getPackageManager().resolveActivity(routed, 0);
        assertEquals(WebJSActivity.class.getName(), info.activityInfo.name);
        WebJSActivity next = open(routed);
        assertEquals(target, shadowOf(webView(next)).getLastLoadedUrl());

        // A link without a path is refused.
        call(activity, "deepLink", "{\"deepLink\":\"beauty://webjs\"}", "");
        // getNextStartedActivity already removed the earlier routed intent, so null here means
        // this call started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void jsReportLogUploadsTheZippedLogsUnderThePageKey() throws Exception {
        WebJSActivity activity = open(scoreGuideIntent(page()));
        // Uploads land in the server's upload folder under "feedback", named with the key followed
        // by '_'.
        final File dir = new File(LoopbackServer.getInstance().getUploadDir(), "feedback");
        // Without qiniu_token, this call produces no upload.
        call(activity, "reportLog", "{\"logfile_key\":\"no_token_check\"}", "");
        call(activity, "reportLog", "{\"logfile_key\":\"feedback_check\",\"qiniu_token\":\"token_check\"}", "");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return uploads(dir, "feedback_check").length > 0;
            }
        });
        // The uploaded file is a zip that holds at least one .flog file.
        try (ZipFile zip = new ZipFile(uploads(dir, "feedback_check")[0])) {
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith(".flog")));
        }
        // Checked only after the second call's upload has appeared.
        assertEquals(0, uploads(dir, "no_token_check").length);
        assertTrue(LoopbackServer.getInstance().requests().contains("POST /upload/feedback/feedback_check"));
    }

    @Test
    public void fileChooserHandsBackTheGalleryOrCameraPictureOrNothing() throws Exception {
        // A camera activity with an IMAGE_CAPTURE filter is registered, so the capture intent has
        // something to resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.camera", "com.camera.Capture"));
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.camera", "com.camera.Capture"), capture);
        WebJSActivity activity = open(scoreGuideIntent(page()));
        WebView web = webView(activity);
        View menu = activity.findViewById(R.id.menu_choose_container);
        final List<Uri[]> answers = new ArrayList<>();
        // Each answer the page would get is appended, so indexes 0, 1 and 2 below are the gallery,
        // camera and back cases in order.
        ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answers.add(value);
            }
        };

        // Gallery.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null));
        // Half a second of looper time lets the menu show.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, menu.getVisibility());
        activity.findViewById(R.id.tv_menu_gallery).performClick();
        // Started for a result, so the answer comes back to the activity through receiveResult.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The picked URI in the result data becomes a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://x/1")}, answers.get(0));

        // Camera: the photo goes to a file of the photo folder, whose uri the page gets.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(R.id.tv_menu_camera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // With null result data, the answer is the EXTRA_OUTPUT URI that the camera intent
        // carried.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, answers.get(1));

        // Back with the menu shown: the page gets nothing, and the page stays.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.onBackPressed();
        // Back answers null, which the web view takes as no file chosen, and closes only the menu.
        assertNull(answers.get(2));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadLinkOpensTheFileInAViewer() {
        WebJSActivity activity = open(scoreGuideIntent(page()));
        String file = LoopbackServer.getBaseUrl() + "web/share_pic.png";
        // The download listener receives the URL, user agent, content disposition, MIME type and
        // length.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(file, "ua", "attachment", "image/png", 100);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file URL becomes the viewer intent's data.
        assertEquals(Uri.parse(file), view.getData());
    }

    // ---- helpers ----

    /**
     * AppConfig's folders stay on the external storage of the first application of the JVM, and
     * FileProvider keeps the roots it first read: point this test's storage at AppConfig's folders
     * and let FileProvider read its roots again, as a process with one application has them.
     */
    static String page() {
        // The bridge test page on the loopback server; the other tests of the package load it too.
        return LoopbackServer.getBaseUrl() + "web/jsbridge.html";
    }

    /** The intent ScoreGuide#openFeedbackPage starts. */
    private static Intent scoreGuideIntent(String url) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("web_js_activity_arg_page_url", url);
        // NEW_TASK and CATEGORY_DEFAULT are set as a start from outside an activity would carry
        // them, so resolveActivity matches the manifest filter.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private WebJSActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume.
        ActivityController<WebJSActivity> controller = Robolectric.buildActivity(WebJSActivity.class, intent).setup();
        // Recorded so that tearDown destroys it.
        started.add(controller);
        // The X5 pre-init answers on the main looper, then the web view is made.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    static SafeWebView webView(WebJSActivity activity) {
        // The web view is the container's first child.
        return (SafeWebView) ((ViewGroup) activity.findViewById(R.id.js_webview_container)).getChildAt(0);
    }

    /** What the page's call(keyCode, data, params) does: window.LMApiCoreAndroid.invokeClientMethod("web", ...). */
    static void call(WebJSActivity activity, String keyCode, String data, String params) {
        JsBridge bridge = (JsBridge) shadowOf(webView(activity)).getJavascriptInterface("LMApiCoreAndroid");
        // The first argument is "web", as the page's call() passes it.
        bridge.invokeClientMethod("web", keyCode, data, params);
        // Runs what the bridge posted to the main thread before the caller checks.
        shadowOf(getMainLooper()).idle();
    }

    private static File savedFile(String source) {
        // Saved pictures go to IOUtil.getSaveDir(false) as hash(source).jpg, so the source string
        // alone finds the file.
        return new File(IOUtil.getSaveDir(false), DeviceInfo.hash(source) + ".jpg");
    }

    private static File[] uploads(File dir, final String key) {
        // Keeps names that start with the key followed by '_', so files of one key are counted
        // apart from another's.
        File[] files = dir.listFiles((d, name) -> name.startsWith(key + "_"));
        // listFiles gives null when the folder does not exist yet, as before any upload; an empty
        // array keeps the length checks working.
        return files == null ? new File[0] : files;
    }

    /**
     * Always a main-frame GET, so only the URL differs between calls.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * The same error is passed for every failure case.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private static void waitForToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares against the latest toast only, so an older toast with this text does
                // not count.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Reset so the next wait for the same text needs a new toast.
        ShadowToast.reset();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idle, so one that is already true returns at once.
        while (!condition.call()) {
            // Fails with "timed out" once the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs posted main-thread work, then sleeps 20 ms so background threads can make
            // progress before the next check.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
