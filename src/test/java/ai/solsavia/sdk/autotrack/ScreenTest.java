/*
 * Walks through a chain of activities with screen-view tracking on. It checks which activities
 * give #app_page_view and #app_page_leave events, and with what url, referrer, title and extra
 * properties. An activity can supply its url and properties through ScreenAutoTracker or its url
 * through an annotation. It can be skipped by annotation or through ignoreAutoTrackScreens.
 */
package ai.solsavia.sdk.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.analyse.AutoTrackAppViewScreenUrl;
import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.analyse.IgnoreTrackAppViewScreen;
import ai.solsavia.analyse.ScreenAutoTracker;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    public static class ShopActivity extends Activity implements ScreenAutoTracker {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title is expected as #title on both its view and its leave.
            setTitle("Shop");
        }

        @Override
        public String getScreenUrl() {
            return "app://shop";
        }

        @Override
        public JSONObject getTrackProperties() {
            return Tracked.json("shelf", 7);
        }
    }

    @AutoTrackAppViewScreenUrl(url = "app://help")
    public static class HelpActivity extends Activity {
    }

    @IgnoreTrackAppViewScreen
    public static class SplashActivity extends Activity {
    }

    public static class AdActivity extends Activity {
    }

    @Test
    public void resumedActivitiesGivePageViewsAndLeaves() throws Exception {
        AppHost host = new AppHost().prepare();
        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_SCREEN_VIEW));
        // Set before start, together with screen views.
        EmSdk.ignoreAutoTrackScreens(Collections.singletonList(AdActivity.class));
        host.start();

        // Starts from the activity the host started with; its name is the referrer on Shop's
        // events.
        ActivityController<?> previous = host.activity;
        for (Class<? extends Activity> type : List.of(ShopActivity.class, HelpActivity.class,
                SplashActivity.class, AdActivity.class, ShopActivity.class)) {
            // Once the chain has passed the ignored AdActivity, screen views are switched off, so
            // the last ShopActivity gives no events.
            if (previous.get() instanceof AdActivity) {
                host.settle();
                EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_CLICK));
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Pauses the old activity, sets up the new one and then stops the old, the order
            // Android uses when one activity replaces another; each activity is first kept resumed
            // for two seconds of looper time.
            previous.pause();
            ActivityController<?> next = Robolectric.buildActivity(type).setup();
            previous.stop();
            previous = next;
        }
        host.settle();

        List<JSONObject> views = Tracked.props(host, "#app_page_view");
        // Three views: the starting activity, Shop and Help. Splash and Ad are ignored, and the
        // second Shop came after screen views were off.
        assertEquals(3, views.size());
        JSONObject shop = views.get(1);
        assertEquals("app://shop", shop.getString("#url"));
        assertEquals("com.unity3d.player.MainActivity", shop.getString("#referrer"));
        assertEquals(ShopActivity.class.getCanonicalName(), shop.getString("#screen_name"));
        assertEquals("Shop", shop.getString("#title"));
        assertEquals(7, shop.getInt("shelf"));
        assertEquals("app://help", views.get(2).getString("#url"));
        assertEquals("app://shop", views.get(2).getString("#referrer"));

        List<JSONObject> leaves = Tracked.props(host, "#app_page_leave");
        // Three leaves for the same three pages; Help's leave comes when it is paused for Splash.
        assertEquals(3, leaves.size());
        JSONObject shopLeave = leaves.get(1);
        assertEquals("app://shop", shopLeave.getString("#url"));
        assertEquals("com.unity3d.player.MainActivity", shopLeave.getString("#referrer"));
        assertEquals("Shop", shopLeave.getString("#title"));
        assertEquals(7, shopLeave.getInt("shelf"));
        // Shop stayed resumed for two seconds of looper time before being paused.
        assertTrue(shopLeave.getDouble("#duration") >= 2);
        assertEquals("app://help", leaves.get(2).getString("#url"));
    }
}
