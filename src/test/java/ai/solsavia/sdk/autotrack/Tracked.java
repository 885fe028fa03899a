package ai.solsavia.sdk.autotrack;

import ai.solsavia.sdk.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Reads what the collector received, for the auto-track tests. */
final class Tracked {
    private Tracked() {
    }

    /** The props of the events named eid, in the order they arrived. */
    static List<JSONObject> props(AppHost host, String eid) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : host.events(eid)) {
            JSONObject props = event.optJSONObject("props");
            // An event without props still takes a slot, so indexes stay aligned with arrival
            // order.
            found.add(props == null ? new JSONObject() : props);
        }
        return found;
    }

    /**
     * The checked JSONException is rethrown unchecked, so callers that cannot throw it, such as
     * getTrackProperties, can build props.
     */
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
                // seen++ compares before it increments, so n counts from zero: n = 0 is the first
                // match.
                if (eid.equals(upload.optJSONArray("events").optJSONObject(i).optString("eid")) && seen++ == n) {
                    return upload.optString("session");
                }
            }
        }
        // Returns null when fewer than n + 1 such events were uploaded.
        return null;
    }
}
