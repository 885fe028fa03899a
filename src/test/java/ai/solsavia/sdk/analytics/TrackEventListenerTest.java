/*
 * Registers a track-event listener after the SDK has started and sends two events through it. The
 * test checks that the listener is called for both events. It checks that returning false keeps an
 * event from being uploaded, and that of the two keys the listener writes only the one without #
 * survives, with true sent as 1.
 */
package ai.solsavia.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackEventListenerTest {

    @Test
    public void listenerSeesEachEventCanDropItButWritesNoReservedKeys() throws Exception {
        AppHost host = new AppHost().prepare().start();
        assertNotNull(host.awaitEvent("#sdk_init"));
        List<String> seen = new CopyOnWriteArrayList<>();
        // The listener records name plus props before writing to them, so each entry shows the
        // props as they were tracked.
        EmSdk.setTrackEventListener((type, name, props) -> {
            seen.add(name + props);
            try {
                props.put("#duration", 99);
                props.put("checked", true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return !name.equals("drop_me");
        });

        EmSdk.track("keep_me", new JSONObject().put("level", 2));
        EmSdk.track("drop_me");
        JSONObject kept = host.awaitEvent("keep_me");
        // The #duration write is gone and checked's true arrives as 1: {"level":2,"checked":1}.
        assertEquals("{\"level\":2,\"checked\":1}", kept.getJSONObject("props").toString());
        Apps.stored();
        EmSdk.flush();
        // drop_me must not reach the collector within the timeout even though the listener saw it.
        assertNull(host.collector.awaitEvent("drop_me", 2000));
        // Both events reached the listener, including the dropped one.
        assertEquals(2, seen.size());
        assertEquals(true, seen.contains("keep_me{\"level\":2}"));
    }
}
