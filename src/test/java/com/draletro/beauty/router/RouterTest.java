package com.draletro.beauty.router;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.draletro.beauty.LaunchApp;
import com.draletro.beauty.command.SimpleTextActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The router's rules: how a link becomes a route (group, child, extras), which links are refused,
 * and how a route starts its page from an activity or from the application.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    /**
     * Holds one string per callback call; JUnit makes a new test instance per test, so each test
     * starts with an empty list.
     */
    private final List<String> heard = new ArrayList<>();
    private final RouteCallback callback = new RouteCallback() {
        @Override
        public void onRouted(PostInfo postInfo) {
            heard.add("routed " + postInfo.getGroup());
        }

        @Override
        public void onUnmatched(PostInfo postInfo) {
            // String concatenation of a null info gives "unmatched null", which is what the third
            // test expects when route gets null.
            heard.add("unmatched " + postInfo);
        }
    };

    @Before
    public void setUp() throws Exception {
        LaunchApp.waitForInitThread();
    }

    @Test
    public void linkBecomesARouteOfItsHostWithTheLastSegmentAndTheQuery() {
        PostInfo info = Router.Companion.getInstance().parse(Uri.parse("beauty://camera/main/edit?x=1&y=two"));
        assertEquals("camera", info.getGroup());
        assertEquals("edit", info.getChild());
        assertEquals("1", info.getBundle().getString("x"));
        assertEquals("two", info.getBundle().getString("y"));
        assertEquals(RouteType.ACTIVITY, info.getRouteType());

        // A link with no path segment parses to null, whether or not it has a query.
        assertNull(Router.Companion.getInstance().parse(Uri.parse("beauty://camera")));
        assertNull(Router.Companion.getInstance().parse(Uri.parse("beauty://camera?x=1")));
    }

    @Test
    public void routeFromAnActivityStartsTheGroupActionInItsTask() {
        ActivityController<SimpleTextActivity> controller = Robolectric.buildActivity(SimpleTextActivity.class).setup();
        Activity activity = controller.get();
        // Drains anything setup started, so the next call returns only what route starts.
        shadowOf(activity).getNextStartedActivity();
        PostInfo info = Router.Companion.getInstance().parse(Uri.parse("beauty://camera/main?x=1"));
        Router.Companion.getInstance().route(info, callback, activity, null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The action is a fixed prefix plus the group, here "camera".
        assertEquals("com.draletro.beauty.open.camera", intent.getAction());
        assertEquals("main", intent.getStringExtra("key_route_child"));
        assertEquals("1", intent.getStringExtra("x"));
        // Started from an activity, the intent stays in the caller's task, so the NEW_TASK bit is
        // clear.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("[routed camera]", heard.toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void noRouteIsUnmatchedAndOnlyActivityRoutesStartAnything() {
        // Clears earlier starts on the application, so the final null check sees only this test's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Router.Companion.getInstance().route(null, callback, null, null);
        // A FRAGMENT route is still reported as routed, yet nothing is started for it.
        PostInfo fragment = new PostInfo("/main", "camera", null, null, "main", false, RouteType.FRAGMENT);
        Router.Companion.getInstance().route(fragment, callback, null, null);

        // The null route is reported first, as unmatched, then the fragment route.
        assertEquals("[unmatched null, routed camera]", heard.toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
