package ai.solsavia.sdk.autotrack;

import static org.junit.Assert.assertNotNull;

import ai.solsavia.code.TaskExecutor;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/** Reads what the collector received, for the auto-track tests. */
final class Tracked {
    private static int marks;

    private Tracked() {
    }

    /**
     * Lets the SDK's background work end, then tracks a marker and uploads: once the marker has
     * arrived, every event tracked before it has arrived too. Returns the marker's name.
     */
    static String settle(AppHost host) throws Exception {
        AppHost.idle();
        ThreadPoolExecutor executor = TaskExecutor.executor;
        for (int i = 0; i < 100 && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()); i++) {
            Thread.sleep(20);
        }
        String mark = "mark_" + ++marks;
        EmSdk.track(mark);
        EmSdk.flush();
        assertNotNull(mark, host.awaitEvent(mark));
        return mark;
    }

    /** The props of the events named eid, in the order they arrived. */
    static List<JSONObject> props(AppHost host, String eid) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : host.collector.events()) {
            if (eid.equals(event.optString("eid"))) {
                JSONObject props = event.optJSONObject("props");
                found.add(props == null ? new JSONObject() : props);
            }
        }
        return found;
    }

    static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The "session" of the upload that carried the n-th event named eid. */
    static String sessionOf(AppHost host, String eid, int n) {
        int seen = 0;
        for (JSONObject upload : host.collector.uploads()) {
            for (int i = 0; i < upload.optJSONArray("events").length(); i++) {
                if (eid.equals(upload.optJSONArray("events").optJSONObject(i).optString("eid")) && seen++ == n) {
                    return upload.optString("session");
                }
            }
        }
        return null;
    }
}
