/*
 * Feeds attribution data into the conversion-data sync: first organic or status-less inputs that
 * must send nothing, then one non-organic input of each kind. It then checks that exactly two
 * #user_set_once events carry the expected #utm_ fields. The assertions expect calls with 1 to
 * produce #mmp aj and calls with 2 to produce #mmp af.
 */
package ai.solsavia.sdk.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversionDataSyncTest {

    @Test
    public void attributionsBecomeSetOnceUtmProperties() throws Exception {
        AppHost host = new AppHost().prepare().start();
        assertNotNull(host.awaitEvent("#sdk_init"));

        // Organic and status-less data send nothing.
        AdjustAttribution organic = new AdjustAttribution();
        organic.network = "Organic";
        EmSdk.enableConversionDataSync(1, organic);
        EmSdk.enableConversionDataSync(2, Map.of("af_status", "Organic", "media_source", "x"));
        EmSdk.enableConversionDataSync(2, Map.of("media_source", "x"));

        // Adjust, read from Adjust itself: the Facebook install referrer wins over the network.
        AdjustAttribution fb = new AdjustAttribution();
        fb.network = "adnet";
        fb.fbInstallReferrer = "{\"publisher_platform\":\"facebook\",\"campaign_group_name\":\"cg\","
                + "\"campaign_name\":\"cn\",\"adgroup_name\":\"\"}";
        Adjust.setAttribution(fb);
        // With null the data is taken from the attribution set on Adjust just above, so
        // setAttribution has to come first.
        EmSdk.enableConversionDataSync(1, null);
        Map<String, Object> af = new HashMap<>();
        af.put("af_status", "Non-organic");
        af.put("media_source", "googleadwords_int");
        af.put("campaign", "summer");
        af.put("af_adset", "set1");
        EmSdk.enableConversionDataSync(2, af);

        // Polls up to 40 times, flushing and sleeping 100 ms each round, about four seconds at
        // most, until both events are collected. Finding exactly two also shows the organic and
        // status-less calls sent nothing.
        List<JSONObject> setOnce = List.of();
        for (int i = 0; i < 40 && setOnce.size() < 2; i++) {
            EmSdk.flush();
            Thread.sleep(100);
            setOnce = host.collector.events().stream().filter(e -> "#user_set_once".equals(e.optString("eid"))).toList();
        }
        assertEquals(2, setOnce.size());
        // Mapped from the referrer JSON: publisher_platform to source, campaign_group_name to
        // campaign, campaign_name to adset, and the empty adgroup_name to NONE.
        assertProps(setOnce, "facebook", "cg", "cn", "NONE", "aj");
        // media_source, campaign and af_adset fill the first three fields; the map has no ad
        // entry, so the ad field is expected as NONE.
        assertProps(setOnce, "googleadwords_int", "summer", "set1", "NONE", "af");
    }

    /**
     * Picks the first props whose #mmp equals mmp and fails through orElseThrow if none does; mmp
     * is used only for that match.
     */
    private static void assertProps(List<JSONObject> events, String source, String campaign, String adset, String ad, String mmp) {
        JSONObject p = events.stream().map(e -> e.optJSONObject("props"))
                .filter(props -> mmp.equals(props.optString("#mmp"))).findFirst().orElseThrow();
        assertEquals(source, p.optString("#utm_source"));
        assertEquals(campaign, p.optString("#utm_campaign"));
        assertEquals(adset, p.optString("#utm_adset"));
        assertEquals(ad, p.optString("#utm_ad"));
    }
}
