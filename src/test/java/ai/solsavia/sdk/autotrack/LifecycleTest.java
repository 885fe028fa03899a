/*
 * Launches the app through a deep-link intent with lifecycle tracking on, then sends it to the
 * background and back twice while advancing the main looper's clock. It checks the #app_start and
 * #app_exit events for the first start's reason, foreground durations, background gaps and whether
 * two starts share a session. With only click tracking left on, a last round trip must add no
 * events.
 */
package ai.solsavia.sdk.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmProvider;
import ai.solsavia.sdk.EmSdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.MainActivity;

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
public class LifecycleTest {

    @Test
    public void foregroundAndBackgroundGiveStartExitAndSessions() throws Exception {
        AppHost host = new AppHost().prepare();
        // The SDK's content provider is set up before any activity is built.
        Robolectric.setupContentProvider(EmProvider.class);
        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_LIFECYCLE));
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("demo://open/level")).putExtra("from", "push");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        host.settle();
        // The first start is a cold one: #resume_from_background is 0 and there is no
        // #background_duration.
        JSONObject start = Tracked.props(host, "#app_start").get(0);
        assertEquals(0, start.getInt("#resume_from_background"));
        assertFalse(start.has("#background_duration"));
        // #start_reason is a JSON string holding the launch intent's data URI and its extras.
        JSONObject reason = new JSONObject(start.getString("#start_reason"));
        assertEquals("demo://open/level", reason.getString("url"));
        assertEquals("push", reason.getJSONObject("data").getString("from"));

        // Three seconds in the foreground give the first exit a #duration of at least 3.
        idleFor(3);
        main.pause().stop();
        comeBackAfter(host, main, 5);
        main.pause().stop();
        comeBackAfter(host, main, 40);

        List<JSONObject> exits = Tracked.props(host, "#app_exit");
        assertEquals(2, exits.size());
        assertTrue(exits.get(0).getDouble("#duration") >= 3);
        List<JSONObject> starts = Tracked.props(host, "#app_start");
        assertEquals(3, starts.size());
        assertEquals(5.0, starts.get(1).getDouble("#background_duration"), 0.01);
        assertTrue(starts.get(1).has("#resume_from_background"));
        assertEquals(40.0, starts.get(2).getDouble("#background_duration"), 0.01);
        // A 5-second background keeps the session, while a 40-second one gives a new session.
        assertEquals(Tracked.sessionOf(host, "#app_start", 0), Tracked.sessionOf(host, "#app_start", 1));
        assertNotEquals(Tracked.sessionOf(host, "#app_start", 1), Tracked.sessionOf(host, "#app_start", 2));

        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_CLICK));
        main.pause().stop();
        comeBackAfter(host, main, 1);
        // Only click tracking is on now, so the last round trip leaves both counts unchanged.
        assertEquals(2, Tracked.props(host, "#app_exit").size());
        assertEquals(3, Tracked.props(host, "#app_start").size());
    }

    /**
     * Advances the clock while the activity is stopped, so the gap becomes the next start's
     * #background_duration, then restarts and resumes the activity.
     */
    private static void comeBackAfter(AppHost host, ActivityController<MainActivity> main, int seconds) throws Exception {
        idleFor(seconds);
        main.restart().resume();
        host.settle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
