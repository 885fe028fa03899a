/*
 * Checks that push tokens reach the collector as #user_set events carrying #push_token and
 * #push_type: at start, on a return to the foreground, by hand, and from the FCM and HMS services.
 * The static setToken and setConfigJson calls preset what the token sources return before each
 * step triggers a fetch.
 */
package ai.solsavia.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.solsavia.push.EmPush;
import ai.solsavia.push.notification.fcm.EmFirebaseMessagingService;
import ai.solsavia.push.notification.hms.EmHmsMessageService;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.aaid.HmsInstanceId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Test
    public void tokensAreRegisteredAtStartOnForegroundByHandAndFromTheServices() throws Exception {
        FirebaseMessaging.setToken("fcm-start");
        AppHost host = new AppHost().prepare().start();
        host.settle();
        assertEquals(List.of("fcm-start fcm"), tokens(host));

        // FCM has none on the next return to the foreground: the HMS token of the AGConnect app id.
        host.collector.clear();
        FirebaseMessaging.setToken(null);
        AGConnectOptionsBuilder.setConfigJson("{\"client\":{\"app_id\":\"1\"}}");
        HmsInstanceId.setToken("hms-fg");
        host.activity.pause().stop();
        host.activity.restart().resume();
        // The foreground fetch is asynchronous, so the test polls up to 50 times at 100 ms,
        // settling each time.
        for (int i = 0; i < 50 && tokens(host).isEmpty(); i++) {
            Thread.sleep(100);
            host.settle();
        }
        // An HMS token is reported with type "hps".
        assertEquals(List.of("hms-fg hps"), tokens(host));

        host.collector.clear();
        // An empty token or a null push type is not registered, so no #user_set event follows.
        EmSdk.registerPushToken("", EmPush.PushType.FCM);
        EmSdk.registerPushToken("t", null);
        host.settle();
        assertTrue(tokens(host).isEmpty());

        EmSdk.registerPushToken("by-hand", EmPush.PushType.HMS);
        Robolectric.buildService(EmFirebaseMessagingService.class).create().get().onNewToken("fcm-new");
        Robolectric.buildService(EmHmsMessageService.class).create().get().onNewToken("hms-new");
        host.settle();
        assertEquals(List.of("by-hand hps", "fcm-new fcm", "hms-new hps"), tokens(host));
    }

    private static List<String> tokens(AppHost host) {
        List<String> tokens = new ArrayList<>();
        for (JSONObject event : host.events("#user_set")) {
            JSONObject props = event.optJSONObject("props");
            // Joins token and type, as "fcm-start fcm", so each event becomes one string that can
            // be compared.
            tokens.add(props.optString("#push_token") + " " + props.optString("#push_type"));
        }
        // Each is saved on the SDK's executor, so they may arrive in any order.
        Collections.sort(tokens);
        return tokens;
    }
}
