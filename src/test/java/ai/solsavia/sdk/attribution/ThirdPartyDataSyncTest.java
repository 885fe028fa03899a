/*
 * Checks that third-party data sync copies the caller's entries, minus the empty key, into both
 * partner maps along with four SDK identifiers taken from the first init request. The AppsFlyer
 * map keeps level as the Integer 7. The Adjust callback parameters are a map of strings and hold
 * "7".
 */
package ai.solsavia.sdk.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyDataSyncTest {

    @Test
    public void partnersReceiveCallerEntriesAndSdkIds() throws Exception {
        AppHost host = new AppHost().prepare().start();
        assertNotNull(host.awaitEvent("#sdk_init"));
        JSONObject init = host.collector.initRequests().get(0);
        // ssid is looked up in the collector by the uid that the init request sent.
        String ssid = host.collector.ssidOf(init.getString("uid"));

        Map<String, Object> entries = new HashMap<>();
        entries.put("level", 7);
        entries.put("", "dropped");
        // The empty key must be dropped before either map is filled.
        EmSdk.enableThirdPartyDataSync(3, entries);

        Map<String, Object> af = AppsFlyerLib.getInstance().additionalData;
        Map<String, String> aj = Adjust.globalCallbackParameters;
        assertEquals(7, af.get("level"));
        assertEquals("7", aj.get("level"));
        assertFalse(af.containsKey("") || aj.containsKey(""));
        for (Map<String, ?> got : new Map[]{af, aj}) {
            // Five entries: level, appKey, ssid, emUid and emCdid; emCdid is checked only for
            // presence.
            assertEquals(5, got.size());
            assertEquals(AppHost.APP_KEY, got.get("appKey"));
            assertEquals(ssid, got.get("ssid"));
            assertEquals(init.getString("uid"), got.get("emUid"));
            assertNotNull(got.get("emCdid"));
        }
    }
}
