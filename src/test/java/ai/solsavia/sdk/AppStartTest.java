/*
 * Checks a plain app start end to end: manifest meta-data alone inits the SDK, the init reaches
 * the collector with code 200, and a tracked event keeps its properties.
 */
package ai.solsavia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ai.solsavia.common.utils.SPUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startInitialisesFromManifestAndUploadsTrackedEvent() throws Exception {
        AppHost host = new AppHost().prepare().start();

        EmSdk.track("level_up", new JSONObject().put("level", 3));
        EmSdk.flush();
        JSONObject init = host.awaitEvent("#sdk_init");
        assertNotNull("#sdk_init reached the collector", init);
        assertEquals(200, init.getJSONObject("props").getInt("#init_code"));
        JSONObject request = host.collector.initRequests().get(0);
        assertEquals(AppHost.APP_KEY, request.getString("appk"));
        // The ssid the collector issued for this uid must equal the one saved in SPUtils, showing
        // the init reply was stored.
        assertEquals(host.collector.ssidOf(request.getString("uid")), SPUtils.getString("ssid", ""));

        JSONObject event = host.awaitEvent("level_up");
        assertNotNull("tracked event reached the collector", event);
        assertEquals(3, event.getJSONObject("props").getInt("level"));
    }
}
