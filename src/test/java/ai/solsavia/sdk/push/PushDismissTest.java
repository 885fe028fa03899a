/*
 * Posts one type 5 notification, fires its delete intent as a swipe-away would, and checks both
 * the listener calls and the tracked dismissal event.
 */
package ai.solsavia.sdk.push;

import static org.junit.Assert.assertEquals;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushDismissTest {

    @Test
    public void deletingANotificationTracksItAndTellsTheListeners() throws Exception {
        AppHost host = new AppHost().prepare().start();
        PushSupport.Recorder listener = new PushSupport.Recorder();
        EmSdk.registerMessageListener(listener);
        EmSdk.handleRemoteMessage(PushSupport.message(5, "", ""));

        PushSupport.awaitNotifications(1).get(0).deleteIntent.send();
        AppHost.idle();
        // A dismissal from the delete intent reports manually as false, unlike a tap.
        assertEquals(List.of("received:<b>Hello</b>", "dismissed:false"), listener.calls);
        host.settle();
        JSONObject dismissed = host.events("#notification_dismissed").get(0);
        // The payload's numeric campaign id 4242 is sent on as the string "4242".
        assertEquals("4242", dismissed.getJSONObject("props").getString("#campaign_id"));
    }
}
