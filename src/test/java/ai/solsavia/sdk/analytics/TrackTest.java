/*
 * Drives the public track call through name filtering, property normalising and batching, and
 * reads the results back from the host's collector. A full batch of five stored events is expected
 * to upload at once. A single event waits until the main looper's clock is moved past the flush
 * interval.
 */
package ai.solsavia.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import android.os.Looper;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    @Test
    public void trackFiltersNormalisesAndBatchesBySizeOrInterval() throws Exception {
        AppHost host = new AppHost().prepare().start();
        assertNotNull(host.awaitEvent("#sdk_init"));
        Apps.settle();

        // A name starting with # and an empty name must both be dropped; the eid loop below fails
        // if either was uploaded.
        EmSdk.track("#reserved");
        EmSdk.track("");
        // Traced: item stays, #level and the empty key go, gift true becomes 1, the Date becomes
        // its millisecond value 1234, and the plain Object is dropped, giving
        // {"item":"sword","gift":1,"at":1234}.
        EmSdk.track("purchase", new JSONObject().put("item", "sword").put("#level", 3).put("", 1)
                .put("gift", true).put("at", new Date(1234L)).put("bad", new Object()));
        for (int i = 2; i <= 5; i++) {
            EmSdk.track("e" + i);
        }
        // The fifth stored event fills the batch (bulk size 5): it goes without waiting.
        List<JSONObject> events = host.collector.awaitEvents(6, 5000);
        assertEquals(6, events.size());
        List<JSONObject> uploads = host.collector.uploads();
        // purchase and e2 to e5 are the five tracked calls that pass the name filter, so the last
        // upload holds exactly five events.
        assertEquals(5, uploads.get(uploads.size() - 1).getJSONArray("events").length());
        JSONObject props = host.collector.awaitEvent("purchase", 0).getJSONObject("props");
        assertEquals("{\"item\":\"sword\",\"gift\":1,\"at\":1234}", props.toString());
        for (JSONObject event : events) {
            // The pattern |#reserved matches the empty string or #reserved, so either filtered
            // name would fail here.
            assertFalse(event.getString("eid"), event.getString("eid").matches("|#reserved"));
        }
        Apps.settle();

        EmSdk.track("alone");
        // One stored event is short of the batch size, so it must not arrive within this wait.
        assertNull(host.collector.awaitEvent("alone", 1000));
        Apps.stored();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull("sent after the flush interval", host.collector.awaitEvent("alone", 5000));
    }
}
