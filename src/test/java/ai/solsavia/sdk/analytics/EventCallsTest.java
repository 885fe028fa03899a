/*
 * After one app start, checks in turn that a timed event carries the measured duration, that two
 * trackIAP calls give #iap events with exact props, that a flush without any clock advance sends
 * what was stored, that the last upload's sdkv matches getSDKVersion, and that setLogEnable turns
 * the EM log tag off and on.
 */
package ai.solsavia.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** flush, timeEvent, trackIAP, getSDKVersion and setLogEnable: one app start serves them all. */
@RunWith(RobolectricTestRunner.class)
public class EventCallsTest {

    @Test
    public void flushTimedEventIapVersionAndLogSwitch() throws Exception {
        AppHost host = new AppHost().prepare().start();
        assertNotNull(host.awaitEvent("#sdk_init"));
        // Drains the save and send workers so the init's upload is over before the timed event
        // begins.
        Apps.settle();

        EmSdk.timeEvent("level");
        // Moves the device clock exactly two seconds between timeEvent and track, the #duration
        // asserted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        EmSdk.track("level");
        EmSdk.trackIAP(4.99, "USD");
        EmSdk.trackIAP(1.5, "EUR", new JSONObject().put("sku", "gems"));
        // Waits for the executor to store the tracked events so the flush that follows finds them.
        Apps.stored();
        EmSdk.flush();
        // No clock advance: only the flush can send them now.
        List<JSONObject> events = host.collector.awaitEvents(4, 5000);
        assertEquals(4, events.size());
        JSONObject level = host.collector.awaitEvent("level", 0);
        assertEquals(2.0, level.getJSONObject("props").getDouble("#duration"), 0.001);
        int iaps = 0;
        for (JSONObject event : events) {
            if (event.getString("eid").equals("#iap")) {
                JSONObject props = event.getJSONObject("props");
                // Key order in props.toString() is checked too: custom props come first, then
                // #em_revenue, then #currency.
                String expected = props.getString("#currency").equals("USD")
                        ? "{\"#em_revenue\":4.99,\"#currency\":\"USD\"}"
                        : "{\"sku\":\"gems\",\"#em_revenue\":1.5,\"#currency\":\"EUR\"}";
                assertEquals(expected, props.toString());
                iaps++;
            }
        }
        assertEquals(2, iaps);
        List<JSONObject> uploads = host.collector.uploads();
        assertEquals(EmSdk.getSDKVersion(), uploads.get(uploads.size() - 1).getString("sdkv"));

        EmSdk.setLogEnable(false);
        ShadowLog.clear();
        // A #-prefixed name given to track is expected to log under tag EM; with logging off
        // nothing may appear.
        EmSdk.track("#not_allowed");
        assertTrue(ShadowLog.getLogsForTag("EM").isEmpty());
        EmSdk.setLogEnable(true);
        EmSdk.track("#not_allowed");
        assertFalse(ShadowLog.getLogsForTag("EM").isEmpty());
    }
}
