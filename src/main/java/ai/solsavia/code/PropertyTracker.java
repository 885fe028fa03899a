package ai.solsavia.code;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.SLogKt;

import android.text.TextUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropertyTracker {
    public static final String tag;

    static {
        tag = TagUtils.buildTag(PropertyTracker.class, new StringBuilder(), ": ");
    }

    /**
     * Each list becomes a JSON array keyed by the map key; empty keys are dropped, and Date values
     * are sent as epoch milliseconds.
     */
    public final void trackProperties(String str, Map<String, List<Object>> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        try {
            JSONObject jSONObject = new JSONObject();
            for (String str2 : map.keySet()) {
                if (!TextUtils.isEmpty(str2)) {
                    List<Object> list = map.get(str2);
                    JSONArray jSONArray = new JSONArray();
                    // A null list for a key throws here, and the whole call is abandoned silently
                    // by the outer catch.
                    for (Object obj : list) {
                        if (obj instanceof Date) {
                            jSONArray.put(((Date) obj).getTime());
                        } else {
                            jSONArray.put(obj);
                        }
                    }
                    jSONObject.put(str2, jSONArray);
                }
            }
            // Properties are filtered before sending; on invalid entries a warning is logged, and
            // whatever remains is still sent.
            if (!JsonValidator.filterProperties(jSONObject, "#", null)) {
                SLogKt.sLogW(tag + "The properties contains invalid key or value: " + jSONObject);
            }
            if (jSONObject.length() > 0) {
                sendEvent(str, jSONObject);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Nothing is sent while analytics is disabled.
     */
    public void sendEvent(String str, JSONObject jSONObject) {
        if (!AnalyseManager.getInstance().isEnabled()) {
            return;
        }
        EventReporter.SingletonHolder.INSTANCE.saveEventAsync(str, jSONObject);
    }
}
