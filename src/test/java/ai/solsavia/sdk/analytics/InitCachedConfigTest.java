/*
 * Seeds a config as if saved by an earlier run, then creates only EmProvider with no activity, and
 * checks the SDK follows that config at init: two tracked events go up together as one batch and
 * debug logging is on.
 */
package ai.solsavia.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ai.solsavia.common.log.LogSettingsKt;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmProvider;
import ai.solsavia.sdk.EmSdk;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitCachedConfigTest {

    @Test
    public void configCachedByAnEarlierRunIsAppliedAtInit() throws Exception {
        AppHost host = new AppHost().prepare();
        SPUtils.putString("em_init_config", "{\"d\":1,\"evc\":{\"mn\":2,\"ci\":60}}");
        // The app starts in the background: the SDK inits from the manifest, no activity yet.
        Robolectric.setupContentProvider(EmProvider.class);

        EmSdk.track("first");
        EmSdk.track("second");
        assertNotNull("two events make a batch", host.collector.awaitEvent("second", 5000));
        List<JSONObject> uploads = host.collector.uploads();
        // The last upload holds both events, so they were sent as a pair and not one at a time.
        assertEquals(2, uploads.get(uploads.size() - 1).getJSONArray("events").length());
        assertTrue(LogSettingsKt.isDebugEnabled());
    }
}
