/*
 * Configures the collector to send auto-track mode 1 with a mask of lifecycle and click before the
 * SDK starts, then gives the app a conflicting list of screen view and install. It fires two
 * direct auto-track calls and drives an activity switch that leaves no activity started. It then
 * settles and counts what the collector got for each event name.
 */
package ai.solsavia.sdk.autotrack;

import static org.junit.Assert.assertEquals;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** With atkf 1 the server's mask decides every auto-track job, whatever the app enables. */
@RunWith(RobolectricTestRunner.class)
public class ServerMaskTest {

    @Test
    public void serverMaskOverridesTheAppsList() throws Exception {
        AppHost host = new AppHost().prepare();
        host.collector.setAutoTrackMode(1);
        host.collector.setAutoTrackMask(AutoTrackEventType.TRACK_LIFECYCLE.value() | AutoTrackEventType.TRACK_CLICK.value());
        host.start();
        host.awaitEvent("#sdk_init");
        EmSdk.enableAutoTrack(List.of(AutoTrackEventType.TRACK_SCREEN_VIEW, AutoTrackEventType.TRACK_INSTALL));

        // The second argument is the event's type: the asserts expect 0b0010 to fall inside the
        // server mask and 0b0100 outside it, even when all four low bits are passed first.
        EmSdk.autoTrack(0, 0b0010, "in_server_mask", null);
        EmSdk.autoTrack(0b1111, 0b0100, "outside_server_mask", null);
        host.activity.pause();
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        host.activity.stop();
        other.pause().stop();
        host.settle();

        assertEquals(1, Tracked.props(host, "in_server_mask").size());
        assertEquals(0, Tracked.props(host, "outside_server_mask").size());
        assertEquals(1, Tracked.props(host, "#app_exit").size());
        assertEquals(0, Tracked.props(host, "#app_page_view").size());
        assertEquals(0, Tracked.props(host, "#app_install").size());
    }
}
