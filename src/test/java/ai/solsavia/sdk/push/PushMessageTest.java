/*
 * Checks which inputs isEmPushMessage accepts. It then delivers the same type 5 message in five
 * forms, three through handleRemoteMessage and one each through the FCM and HMS services, and
 * inspects the notifications, listener calls and tracked events they produce. It ends with a
 * payload naming images and with notifications turned off.
 */
package ai.solsavia.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.push.notification.fcm.EmFirebaseMessagingService;
import ai.solsavia.push.notification.hms.EmHmsMessageService;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import android.app.Notification;
import android.graphics.Color;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void messagesOfEveryFormArePostedStoredTrackedAndHandedToListeners() throws Exception {
        AppHost host = new AppHost().prepare();
        // The accent colour meta-data must be in place before start, since the notification colour
        // is later expected to be Color.GREEN.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putString("ai.solsavia.sdk.ACCENT_COLOR", "FF00FF00");
        host.start();
        PushSupport.Recorder listener = new PushSupport.Recorder();
        EmSdk.registerMessageListener(listener);

        String payload = PushSupport.payload(5, "", "");
        String message = PushSupport.message(5, "", "");
        RemoteMessage fcm = new RemoteMessage(Map.of("SolsaVia", payload));
        com.huawei.hms.push.RemoteMessage hms = new com.huawei.hms.push.RemoteMessage(message);
        assertTrue("FCM on the first call", EmSdk.isEmPushMessage(fcm));
        // Accepted forms: the message text, its JSONObject, a map holding the payload under
        // "SolsaVia", and an HMS RemoteMessage.
        Object[] ours = {message, new JSONObject(message), Map.of("SolsaVia", payload), hms};
        for (Object m : ours) {
            assertTrue(String.valueOf(m), EmSdk.isEmPushMessage(m));
        }
        // Rejected: null, empty or non-JSON text, JSON without the key or with an empty payload
        // under it, messages from either service with another key, and a non-message value such as
        // 7.
        Object[] others = {null, "", "{}", "not json", "{\"SolsaVia\":\"\"}", new JSONObject(),
                Map.of("other", "x"), new RemoteMessage(Map.of("other", "x")),
                new com.huawei.hms.push.RemoteMessage("{\"other\":1}"), 7};
        for (Object m : others) {
            assertFalse(String.valueOf(m), EmSdk.isEmPushMessage(m));
        }

        // Only the first three forms go through handleRemoteMessage; the FCM and HMS messages go
        // through their services, which makes five posted notifications.
        for (int i = 0; i < 3; i++) {
            EmSdk.handleRemoteMessage(ours[i]);
        }
        Robolectric.buildService(EmFirebaseMessagingService.class).create().get().onMessageReceived(fcm);
        Robolectric.buildService(EmHmsMessageService.class).create().get().onMessageReceived(hms);
        List<Notification> posted = PushSupport.awaitNotifications(5);
        assertEquals(5, posted.size());
        Notification n = posted.get(0);
        assertEquals("promo", n.getChannelId());
        assertEquals("Promotions", PushSupport.manager().getNotificationChannel("promo").getName());
        // The title is sent as "<b>Hello</b>" but shown as plain "Hello", while listeners still
        // get the marked-up text.
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("News", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(ai.solsavia.sdk.code.R.mipmap.em_notification_small_icon, n.getSmallIcon().getResId());
        assertEquals(Color.GREEN, n.color);
        assertEquals(5, listener.calls.size());
        assertEquals("received:<b>Hello</b>", listener.calls.get(0));

        // settle returns an event name. The event under that name carries #push_cids, which lists
        // campaign 4242 once even though five messages of that campaign were received.
        String afterPush = host.settle();
        List<JSONObject> received = host.events("#notification_received");
        assertEquals(5, received.size());
        assertEquals("4242", received.get(0).getJSONObject("props").getString("#campaign_id"));
        assertEquals("spring", received.get(0).getJSONObject("props").getString("#campaign_name"));
        JSONObject after = host.events(afterPush).get(0);
        assertEquals("[\"4242\"]", after.getJSONObject("props").getJSONArray("#push_cids").toString());

        // A big picture and a large icon when the payload names them; nothing at all with notifications off.
        EmSdk.handleRemoteMessage(new JSONObject().put("SolsaVia", new JSONObject(payload)
                .put("big_image", "ic_dialog_info").put("large_icon", "ic_dialog_alert").toString()));
        Notification big = null;
        // Only the notification built from the image payload has a large icon, so the loop picks
        // it out.
        for (Notification p : PushSupport.awaitNotifications(6)) {
            if (p.getLargeIcon() != null) {
                big = p;
            }
        }
        assertEquals(Notification.BigPictureStyle.class.getName(), big.extras.getString(Notification.EXTRA_TEMPLATE));
        PushSupport.notifications().setNotificationsEnabled(false);
        EmSdk.handleRemoteMessage(message);
        // With notifications disabled, the wait runs out after about five seconds with six posted,
        // and no listener call is added either.
        assertEquals(6, PushSupport.awaitNotifications(7).size());
        assertEquals(6, listener.calls.size());
    }
}
