/*
 * Drives the Unity-facing EmSDKBridge statics against a started host and checks what the collector
 * receives: the track-event listener's drop and edit verdicts, auto-track bits, timed events, user
 * operations, push tokens and super properties. It then checks that a dismiss broadcast reaches
 * the Unity push listener only while one is set, and that the permission calls answer. events and
 * props poll the collector, flushing between tries, because it may not have every event yet.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.push.components.PushActionReceiver;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.unity.EmSDKBridge;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class EmSDKBridgeTest {

    @Test
    public void unityCallsReachTheSdk() throws Exception {
        AppHost host = new AppHost().prepare().start();
        Application app = RuntimeEnvironment.getApplication();

        // The listener's array decides each event: null or a first entry "false" drops it, a
        // second entry replaces its props, and {"true"} alone keeps it unchanged.
        EmSDKBridge.setTrackEventListener((channel, name, data) -> switch (name) {
            case "dropped_null" -> null;
            case "dropped_false" -> new String[]{"false"};
            case "edited" -> new String[]{"true", "{\"b\":3}"};
            default -> new String[]{"true"};
        });
        // Bits 8 and 4 turn on click and screen view tracking and leave lifecycle off, as the
        // asserts check.
        EmSDKBridge.enableAutoTrack(8 | 4);
        AnalyseManager sdk = AnalyseManager.getInstance();
        assertTrue(sdk.isAutoTrackEventType(AutoTrackEventType.TRACK_CLICK));
        assertTrue(sdk.isAutoTrackEventType(AutoTrackEventType.TRACK_SCREEN_VIEW));
        assertFalse(sdk.isAutoTrackEventType(AutoTrackEventType.TRACK_LIFECYCLE));
        EmSDKBridge.autoTrack(8, "unity_click", null);
        // Type 2 is not among the enabled bits, so this event must never reach the collector.
        EmSDKBridge.autoTrack(2, "unity_lifecycle", null);
        EmSDKBridge.track("dropped_null");
        EmSDKBridge.track("dropped_false");
        EmSDKBridge.timeEvent("edited");
        // The two-second clock advance between timeEvent and track gives the edited event a
        // #duration.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        EmSDKBridge.track("edited", new JSONObject().put("a", 1));
        // Only the numeric coins value survives userAdd; the string name is dropped.
        EmSDKBridge.userAdd("{\"coins\":5,\"name\":\"x\"}");
        EmSDKBridge.userAppend("{\"items\":[\"a\",\"b\"]}");
        EmSDKBridge.userUniqAppend("{\"tags\":[\"t\"]}");
        EmSDKBridge.registerPushToken("fcm-token", EmSDKBridge.TYPE_FCM);
        // TYPE_HMS tokens are sent with push type "hps".
        EmSDKBridge.registerPushToken("hms-token", EmSDKBridge.TYPE_HMS);

        assertNull(EmSDKBridge.getSuperProperties());
        EmSDKBridge.setSuperProperties(new JSONObject().put("tier", "gold"));
        // setSuperProperties takes effect asynchronously, so the getter is polled up to 50 times
        // at 20 ms.
        for (int i = 0; i < 50 && EmSDKBridge.getSuperProperties() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("gold", new JSONObject(EmSDKBridge.getSuperProperties()).getString("tier"));

        EmSDKBridge.flush();
        List<JSONObject> sets = events(host, "#user_set", 2);
        // Sorted, because the two token events may arrive in either order.
        assertEquals(List.of("fcm-token/fcm", "hms-token/hps"), sets.stream()
                .map(e -> e.optJSONObject("props").optString("#push_token") + "/" + e.optJSONObject("props").optString("#push_type"))
                .sorted().collect(Collectors.toList()));
        assertEquals(5, props(host, "#user_add").getInt("coins"));
        assertFalse(props(host, "#user_add").has("name"));
        assertEquals("[\"a\",\"b\"]", props(host, "#user_append").getJSONArray("items").toString());
        assertEquals("[\"t\"]", props(host, "#user_uniq_append").getJSONArray("tags").toString());
        JSONObject edited = props(host, "edited");
        assertEquals(3, edited.getInt("b"));
        assertFalse(edited.has("a"));
        assertTrue(edited.has("#duration"));
        assertEquals(1, events(host, "unity_click", 1).size());
        assertTrue(host.collector.events().stream().map(e -> e.optString("eid"))
                .noneMatch(List.of("unity_lifecycle", "dropped_null", "dropped_false")::contains));

        // Push: the Unity listener gets JSON strings; null removes it.
        List<String> dismissed = new ArrayList<>();
        EmSDKBridge.setPushMessageListener(new EmSDKBridge.IPushMessageListener() {
            public void onNotificationReceived(String n) {}
            public void onNotificationClicked(String n) {}
            public void handleCustomAction(String c) {}
            public void onNotificationDismissed(String n, boolean cancel) {
                dismissed.add(n + cancel);
            }
        });
        // An em_dismiss_action broadcast to PushActionReceiver carries the payload JSON in
        // payload_data, which the Unity listener receives as a string with cancel false.
        Intent dismiss = new Intent("em_dismiss_action").setClass(app, PushActionReceiver.class)
                .putExtra("payload_data", "{\"title\":\"Hi\"}");
        app.sendBroadcast(dismiss);
        AppHost.idle();
        EmSDKBridge.setPushMessageListener(null);
        app.sendBroadcast(dismiss);
        AppHost.idle();
        // A single entry shows that the second broadcast, sent after the listener was cleared,
        // reached no listener.
        assertEquals(List.of("{\"title\":\"Hi\"}false"), dismissed);

        List<Boolean> granted = new ArrayList<>();
        EmSDKBridge.requestNotificationPermission(false, granted::add);
        AppHost.idle();
        // The permission answer arrives as true once queued main-thread work has run.
        assertEquals(List.of(true), granted);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertTrue(EmSDKBridge.showNotificationPermissionRationale());
    }

    private static JSONObject props(AppHost host, String eid) throws Exception {
        return events(host, eid, 1).get(0).getJSONObject("props");
    }

    /**
     * Waits for the first matching event, then rereads the collector up to 20 times, flushing and
     * sleeping 100 ms while fewer than n match; it may return fewer than n.
     */
    private static List<JSONObject> events(AppHost host, String eid, int n) throws Exception {
        host.awaitEvent(eid);
        List<JSONObject> found = List.of();
        for (int i = 0; i < 20 && found.size() < n; i++) {
            found = host.collector.events().stream().filter(e -> eid.equals(e.optString("eid"))).collect(Collectors.toList());
            if (found.size() < n) {
                EmSDKBridge.flush();
                Thread.sleep(100);
            }
        }
        return found;
    }
}
