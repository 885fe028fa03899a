package ai.solsavia.sdk.push;

import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.push.PushMessageListener;
import ai.solsavia.sdk.AppHost;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** What the push tests share: a payload as the sender writes it, notifications, events, a listener. */
final class PushSupport {
    static final long CAMPAIGN = 4242L;

    private PushSupport() {
    }

    /** The SolsaVia payload (a JSON text) of a notification with this action. */
    static String payload(int type, String url, String custom) throws Exception {
        return new JSONObject().put("campaign_id", CAMPAIGN).put("campaign_name", "spring")
                .put("campaign_expire", System.currentTimeMillis() / 1000 + 3600)
                .put("title", "<b>Hello</b>").put("alert", "Come back").put("summary", "News")
                .put("channel_id", "promo").put("channel_name", "Promotions")
                .put("type", type).put("url", url).put("custom", custom).toString();
    }

    /** The whole message: the payload under the key "SolsaVia". */
    static String message(int type, String url, String custom) throws Exception {
        // The payload goes in as escaped JSON text, not as a nested object.
        return new JSONObject().put("SolsaVia", payload(type, url, custom)).toString();
    }

    static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    /** Waits until n notifications are posted (they are built off the main thread). */
    static List<Notification> awaitNotifications(int n) throws InterruptedException {
        // Polls at most 100 times at 50 ms each, about 5 s, and then returns whatever is posted,
        // even if fewer than n.
        for (int i = 0; i < 100 && notifications().size() < n; i++) {
            Thread.sleep(50);
            // Runs the main-looper tasks that building a notification posts.
            AppHost.idle();
        }
        // The extra wait lets surplus notifications arrive, so exact-count checks see them.
        Thread.sleep(100);
        AppHost.idle();
        return notifications().getAllNotifications();
    }

    /** Records each listener call as "name:title" (or "custom:" + data). */
    static final class Recorder extends PushMessageListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onNotificationReceived(Map<String, ?> params) {
            calls.add("received:" + params.get("title"));
        }

        @Override
        public void onNotificationClicked(Map<String, ?> params) {
            calls.add("clicked:" + params.get("title"));
        }

        @Override
        public void handleCustomAction(Map<String, ?> params) {
            calls.add("custom:" + params);
        }

        @Override
        public void onNotificationDismissed(Map<String, ?> params, boolean manually) {
            calls.add("dismissed:" + manually);
        }
    }
}
