/*
 * Calls the SDK's autoTrack entry point once before and twice after the app enables click
 * tracking. It checks which of those calls give an event and that no start, page-view or install
 * event was sent.
 */
package ai.solsavia.sdk.autotrack;

import static org.junit.Assert.assertEquals;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Without atkf the app's own enableAutoTrack decides, and autoTrack follows the caller's mask. */
@RunWith(RobolectricTestRunner.class)
public class LocalSwitchTest {

    @Test
    public void enableAutoTrackSwitchesToTheCallersMask() throws Exception {
        AppHost host = new AppHost().prepare().start();
        host.awaitEvent("#sdk_init");
        // Sent before enableAutoTrack, so it must be dropped.
        EmSdk.autoTrack(0b0110, 0b0010, "before_enable", null);
        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_CLICK));
        EmSdk.autoTrack(0b0110, 0b0010, "in_mask", null);
        // Differs from in_mask only by the 0b1000 bit of its second argument, a bit that 0b0110
        // does not contain, and must be dropped.
        EmSdk.autoTrack(0b0110, 0b1010, "outside_mask", null);
        host.settle();

        assertEquals(1, Tracked.props(host, "in_mask").size());
        assertEquals(0, Tracked.props(host, "before_enable").size());
        assertEquals(0, Tracked.props(host, "outside_mask").size());
        // Nothing was enabled when the app started.
        assertEquals(0, Tracked.props(host, "#app_start").size());
        assertEquals(0, Tracked.props(host, "#app_page_view").size());
        assertEquals(0, Tracked.props(host, "#app_install").size());
    }
}
