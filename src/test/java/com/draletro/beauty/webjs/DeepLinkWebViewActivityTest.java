/*
 * Robolectric tests of DeepLinkWebViewActivity. Each test builds the activity with the page
 * address in the "param2" extra, lets the main looper run, and then drives the page's bridge
 * object directly, because the shadow web view runs no script. The share test installs both share
 * apps in the shadow package manager, listens on the event bus and checks the intent that each
 * button starts. The deep-link test reads the activity's result. The third test starts from
 * WebJSActivity and follows the routed intent. WebJSActivityTest supplies the picture data, the
 * polling helper and the H5 bridge call, and LoopbackServer serves every page.
 */
package com.draletro.beauty.webjs;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.activity.DeepLinkWebViewActivity;
import com.lemon.faceu.common.events.SharePicToWeixinEvent;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.stubs.server.LoopbackServer;
import com.meiyanmeizhuangzipaixangji.com.R;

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

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The deep-link web page: it opens its address, its page's share call fills the share sheet whose
 * buttons post the share events the share handler carries out, and its deepLink call answers the
 * group id to the page that started it. The page's script calls window.LMApiCore, called here as
 * the script does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkWebViewActivityTest {
    /**
     * The Robolectric application, taken again in each setUp. Its shadow records granted
     * permissions and the activities started from the application context.
     */
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class, before any setUp. Every page address below is built from its
        // base URL.
        LoopbackServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before the LaunchApp calls, so external storage reads as mounted for them and for
        // every activity built afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // App setup in the same order WebJSActivityTest uses: cameras registered, the init thread
        // awaited, then app storage selected.
        LaunchApp.registerCameras();
        LaunchApp.waitForInitThread();
        LaunchApp.useAppStorage();
    }

    @Test
    public void shareButtonsPostShareEventsThatReachTheShareApps() throws Exception {
        // Both share apps are installed, so each button targets its app's package directly.
        // WebJSActivityTest has no WeChat installed and sees the system chooser instead.
        install("com.tencent.mm");
        install("com.sina.weibo");
        String page = LoopbackServer.getBaseUrl() + "web/deeplink.html";
        ActivityController<DeepLinkWebViewActivity> controller = open(page);
        DeepLinkWebViewActivity activity = controller.get();
        // open() has already idled the looper for 500 ms, so the page load has happened by this
        // point.
        assertEquals(page, shadowOf(webView(activity)).getLastLoadedUrl());

        // Collects each SharePicToWeixinEvent posted while the listener is registered; the polling
        // below reads it.
        final List<SharePicToWeixinEvent> events = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public boolean onEvent(Event event) {
                events.add((SharePicToWeixinEvent) event);
                return false;
            }
        };
        // Unregistered in finally, because the bus is one shared instance and a leftover listener
        // would keep receiving later tests' events.
        EventBus.getInstance().register("SharePicToWeixinEvent", listener);
        try {
            // The topic ends in a space, and the Weibo text checked below is the topic followed
            // directly by the page URL: "#beauty " + page.
            call(activity, "share", "{\"fileName\":\"" + WebJSActivityTest.PIC_DATA + "\",\"pageUrl\":\"" + page
                    + "\",\"topic\":\"#beauty \"}");
            final View sheet = activity.findViewById(R.id.layout_share);
            // The sheet can appear after work the call posts, so the test polls, running the
            // looper on each round.
            WebJSActivityTest.waitUntil(() -> sheet.getVisibility() == View.VISIBLE);

            // WeChat: the picture, with its thumbnail, to the WeChat app.
            activity.findViewById(R.id.iv_share_to_wechat).performClick();
            // The event is posted after the thumbnail is made, so the test waits for it rather
            // than idling once.
            WebJSActivityTest.waitUntil(() -> !events.isEmpty());
            assertEquals(0, events.get(0).type);
            assertNotNull("thumbnail", events.get(0).bitmap);
            // The thumbnail is capped at 200 pixels high.
            assertTrue(events.get(0).bitmap.getHeight() <= 200);
            // getNextStartedActivity hands back started intents in order and removes each one, so
            // the Weibo intent read below is the next one after this.
            Intent wechat = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, wechat.getAction());
            assertEquals("com.tencent.mm", wechat.getPackage());
            assertNotNull(wechat.getParcelableExtra(Intent.EXTRA_STREAM));

            // Weibo: the topic and the page link as text.
            activity.findViewById(R.id.iv_share_to_sina).performClick();
            // A single idle runs the work the click posted before the started intent is read.
            shadowOf(getMainLooper()).idle();
            Intent weibo = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.sina.weibo", weibo.getPackage());
            assertEquals("#beauty " + page, weibo.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            EventBus.getInstance().unregister("SharePicToWeixinEvent", listener);
            // Runs in finally, so the activity is torn down even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void deepLinkCallAnswersTheGroupAndCloses() throws Exception {
        ActivityController<DeepLinkWebViewActivity> controller = open(LoopbackServer.getBaseUrl() + "web/deeplink.html");
        DeepLinkWebViewActivity activity = controller.get();
        // groupId is sent as a JSON number, and the result carries it as an int extra.
        call(activity, "deepLink", "{\"groupId\":12}");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // -1 is the fallback, so a missing extra fails the check instead of matching.
        assertEquals(12, shadowOf(activity).getResultIntent().getIntExtra("groupId", -1));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void h5PageDeepLinkOpensThisPageOnItsUrl() throws Exception {
        // The H5 page is granted storage writing before it is built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<WebJSActivity> h5 = Robolectric.buildActivity(WebJSActivity.class,
                new Intent(app, WebJSActivity.class).putExtra("url", WebJSActivityTest.page())).setup();
        shadowOf(getMainLooper()).idle();
        String page = LoopbackServer.getBaseUrl() + "web/deeplink.html";
        // Uri.encode keeps the page URL's own ':', '/' and '?' inside the param2 value, so the
        // route hands over the whole address. The empty last argument is the params string.
        WebJSActivityTest.call(h5.get(), "deepLink", "{\"deepLink\":\"beauty://deeplink/open?param2=" + Uri.encode(page) + "\"}", "");

        // The route starts from the application context. CATEGORY_DEFAULT is added because
        // startActivity resolves implicit intents as if they carried it, so resolveActivity here
        // matches the way a real start would.
        Intent routed = shadowOf(app).getNextStartedActivity().addCategory(Intent.CATEGORY_DEFAULT);
        assertEquals(DeepLinkWebViewActivity.class.getName(),
                app.getPackageManager().resolveActivity(routed, 0).activityInfo.name);
        // Built from the routed intent itself, so the page it loads is the one the route put in
        // param2.
        ActivityController<DeepLinkWebViewActivity> controller = Robolectric.buildActivity(DeepLinkWebViewActivity.class, routed).setup();
        assertEquals(page, shadowOf(webView(controller.get())).getLastLoadedUrl());
        controller.pause().stop().destroy();
        h5.pause().stop().destroy();
    }

    private ActivityController<DeepLinkWebViewActivity> open(String url) {
        // The address goes in "param2", the same extra the routed intent in the third test
        // carries.
        Intent intent = new Intent(app, DeepLinkWebViewActivity.class).putExtra("param2", url);
        ActivityController<DeepLinkWebViewActivity> controller =
                Robolectric.buildActivity(DeepLinkWebViewActivity.class, intent).setup();
        // Runs main-looper tasks posted with delays of up to 500 ms, such as the page load, before
        // the caller looks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller;
    }

    private void install(String packageName) {
        // A PackageInfo holding only the package name is enough for the package to count as
        // installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static WebView webView(DeepLinkWebViewActivity activity) {
        // The web view is the first child of the container.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.activity_web_view)).getChildAt(0);
    }

    /** window.LMApiCore.invokeClientMethod(null, method, JSON.stringify(data), null), as the page calls it. */
    private static void call(DeepLinkWebViewActivity activity, String method, String data) throws Exception {
        // The interface object registered under "LMApiCore". Its type is not named here, so the
        // method is found by reflection.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("LMApiCore");
        // getMethod needs the exact parameter types: Object, String, String, Object.
        Method invoke = bridge.getClass().getMethod("invokeClientMethod", Object.class, String.class, String.class, Object.class);
        // Lets the call go through even when the bridge's class is not public.
        invoke.setAccessible(true);
        // Null for the first and last arguments, as the page's script passes them.
        invoke.invoke(bridge, null, method, data, null);
        // Runs whatever the bridge posted to the main thread before the caller checks.
        shadowOf(getMainLooper()).idle();
    }
}
