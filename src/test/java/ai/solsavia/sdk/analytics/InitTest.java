/*
 * Removes the manifest key and sets the collector's reply config before start, then checks that
 * init with an empty key is ignored, that init with the real key sends one init request with the
 * expected fields and gets code 200, and that the replied config sets batch size, flush delay,
 * session timeout and debug logging.
 */
package ai.solsavia.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.code.SessionTracker;
import ai.solsavia.common.log.LogSettingsKt;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initRefusesEmptyKeyThenInitsAndAppliesServerConfig() throws Exception {
        AppHost host = new AppHost().prepare();
        // These setters shape the reply to the init request: batches of two, a two-second flush
        // interval, 60 seconds of session idle time and debug on.
        host.collector.setFlushBulkSize(2);
        host.collector.setFlushIntervalSeconds(2);
        host.collector.setSessionIdleSeconds(60);
        host.collector.setDebug(1);
        Apps.withoutManifestKey();
        host.start();

        EmSdk.init("");
        EmSdk.init(AppHost.APP_KEY);
        JSONObject sdkInit = host.awaitEvent("#sdk_init");
        assertNotNull(sdkInit);
        assertEquals(200, sdkInit.getJSONObject("props").getInt("#init_code"));
        assertEquals(0, host.collector.refusedCount());
        List<JSONObject> inits = host.collector.initRequests();
        // Exactly one init request: the empty-key call before it sent nothing.
        assertEquals(1, inits.size());
        JSONObject request = inits.get(0);
        assertEquals(AppHost.APP_KEY, request.getString("appk"));
        for (String field : new String[] {"uid", "rid", "session", "bundle", "sdkv", "osv", "dtype", "ts"}) {
            assertTrue(field, request.has(field));
        }
        String ssid = host.collector.ssidOf(request.getString("uid"));
        assertEquals(ssid, SPUtils.getString("ssid", ""));

        Apps.settle();
        // Config: two events make a batch, a single one goes after two seconds.
        EmSdk.track("first");
        EmSdk.track("second");
        assertNotNull(host.collector.awaitEvent("second", 5000));
        List<JSONObject> uploads = host.collector.uploads();
        JSONObject batch = uploads.get(uploads.size() - 1);
        assertEquals(2, batch.getJSONArray("events").length());
        assertEquals(ssid, batch.getString("ssid"));
        Apps.settle();
        EmSdk.track("third");
        // A lone event is not sent within one second while the device clock stands still.
        assertNull(host.collector.awaitEvent("third", 1000));
        Apps.stored();
        // Moving the clock by the two-second flush interval lets the delayed upload of the lone
        // event go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(host.collector.awaitEvent("third", 5000));
        // The 60 idle seconds from the config become 60000 ms.
        assertEquals(60000L, SessionTracker.SessionTrackerHolder.instance.sessionTimeoutMs);
        assertTrue(LogSettingsKt.isDebugEnabled());
    }
}
