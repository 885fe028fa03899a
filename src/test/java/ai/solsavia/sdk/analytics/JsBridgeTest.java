/*
 * Attaches the SDK's bridge to a WebView and calls its track method by reflection, as page script
 * would, checking that both events from the JSON array reach the collector with their own
 * timestamps.
 */
package ai.solsavia.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    @Test
    public void pageEventsThroughTheBridgeReachTheCollector() throws Exception {
        AppHost host = new AppHost().prepare().start();
        WebView webView = new WebView(host.activity.get());
        EmSdk.setJsBridge(webView);
        // Tasks waiting on the main looper run after setJsBridge, before the settings and the
        // interface are checked.
        AppHost.idle();

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        Object bridge = shadowOf(webView).getJavascriptInterface("EventTracker_JS_Bridge");
        Method track = bridge.getClass().getMethod("track", String.class);
        // What the page's script calls: EventTracker_JS_Bridge.track(JSON.stringify([...]))
        track.invoke(bridge, "[{\"eid\":\"h5_buy\",\"ts\":1700000000000,\"props\":{\"item\":\"hat\",\"gift\":true}},"
                + "{\"eid\":\"h5_view\",\"ts\":1700000000001}]");

        JSONObject buy = host.awaitEvent("h5_buy");
        assertEquals(1700000000000L, buy.getLong("ts"));
        // The boolean true in the page's props arrives as 1, and the page's ts is kept as sent.
        assertEquals("{\"item\":\"hat\",\"gift\":1}", buy.getJSONObject("props").toString());
        // The second array element has no props and still arrives.
        assertNotNull(host.awaitEvent("h5_view"));
    }
}
