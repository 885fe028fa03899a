/*
 * Sets super properties in quick succession, removes some, then tracks an event and checks that
 * the upload carries the remaining ones as bps, and that after clearing no bps is sent.
 */
package ai.solsavia.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuperPropertiesTest {

    @Test
    public void superPropertiesAreKeptChangedAndUploadedAsBps() throws Exception {
        AppHost host = new AppHost().prepare().start();
        assertNotNull(host.awaitEvent("#sdk_init"));

        // Six keys are set in all (channel, #os, k1 to k4) but the stored set ends with five and
        // bps shows only channel, so the #-prefixed key is expected to be dropped.
        EmSdk.setSuperProperties(new JSONObject().put("channel", "store").put("#os", "x"));
        for (int i = 1; i <= 4; i++) {
            EmSdk.setSuperProperties(new JSONObject().put("k" + i, i));
        }
        // Quick calls all reach the stored set (their merges used to overwrite each other).
        await(() -> EmSdk.getSuperProperties() != null && EmSdk.getSuperProperties().length() == 5);
        JSONObject stored = EmSdk.getSuperProperties();
        assertEquals("store", stored.getString("channel"));
        assertEquals(4, stored.getInt("k4"));
        assertEquals(5, stored.length());
        EmSdk.unsetSuperProperty("k1", "k2", "k3", "k4");
        await(() -> EmSdk.getSuperProperties().length() == 1);

        JSONObject bps = upload(host, "with_bps").getJSONObject("bps");
        assertEquals("{\"channel\":\"store\"}", bps.toString());

        EmSdk.clearSuperProperties();
        // With everything cleared the getter gives null, not an empty object.
        assertNull(EmSdk.getSuperProperties());
        assertFalse(upload(host, "without_bps").has("bps"));
    }

    private static JSONObject upload(AppHost host, String eid) throws Exception {
        EmSdk.track(eid);
        assertNotNull(host.awaitEvent(eid));
        List<JSONObject> uploads = host.collector.uploads();
        return uploads.get(uploads.size() - 1);
    }

    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.get(); i++) {
            Thread.sleep(100);
        }
    }
}
