/*
 * Holds one analytics event, either built from an event id with the current wall-clock time or
 * wrapping an existing JSON object, and serializes it together with the device id.
 */
package ai.solsavia.code;

import android.text.TextUtils;

import org.json.JSONObject;

public class TrackEvent {
    public long timestamp;
    public String eventId;
    public final String cdid;
    public JSONObject props;
    public JSONObject rawJson;

    public TrackEvent(String eventId) {
        this.eventId = eventId;
        this.timestamp = System.currentTimeMillis();
        this.cdid = DeviceIdStore.getDeviceId();
    }

    public TrackEvent(JSONObject json) {
        this.cdid = DeviceIdStore.getDeviceId();
        this.rawJson = json;
    }

    /**
     * For a wrapped object, cdid is added to that same object and it is returned; otherwise a new
     * object is built with ts, eid, an optional cdid and props only when non-empty. The cdid
     * written comes from DeviceIdStore.loadCdid at call time. Returns null on any exception.
     */
    public JSONObject toJson() {
        try {
            String cdid = DeviceIdStore.loadCdid();
            if (rawJson != null) {
                if (!TextUtils.isEmpty(cdid)) {
                    rawJson.put("cdid", cdid);
                }
                return rawJson;
            }
            JSONObject json = new JSONObject();
            json.put("ts", timestamp);
            json.put("eid", eventId);
            if (!TextUtils.isEmpty(cdid)) {
                json.put("cdid", cdid);
            }
            if (props != null && props.length() > 0) {
                json.put("props", props);
            }
            return json;
        } catch (Exception e) {
            return null;
        }
    }
}
