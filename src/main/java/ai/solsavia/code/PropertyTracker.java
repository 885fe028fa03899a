/*
 * Turns a map of value lists into a JSON object of arrays and records it as an event.
 * trackProperties builds the object, runs JsonValidator over it and passes a non-empty result to
 * sendEvent. sendEvent queues the event on the EventReporter singleton only while AnalyseManager
 * reports it is enabled.
 */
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
    public static final String tag = TagUtils.buildTag(PropertyTracker.class, new StringBuilder(), ": ");

    public final void trackProperties(String eventName, Map<String, List<Object>> map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        // Any exception abandons the whole event without logging.
        try {
            JSONObject properties = new JSONObject();
            for (String key : map.keySet()) {
                if (!TextUtils.isEmpty(key)) {
                    List<Object> list = map.get(key);
                    JSONArray values = new JSONArray();
                    for (Object value : list) {
                        // Dates become epoch milliseconds, e.g. {"t":[new Date(1000),"a"]} gives
                        // {"t":[1000,"a"]}.
                        if (value instanceof Date) {
                            values.put(((Date) value).getTime());
                        } else {
                            values.put(value);
                        }
                    }
                    properties.put(key, values);
                }
            }
            // A failed check only logs a warning; the event is still sent if any key remains.
            if (!JsonValidator.filterProperties(properties, "#", null)) {
                SLogKt.sLogW(tag + "The properties contains invalid key or value: " + properties);
            }
            if (properties.length() > 0) {
                sendEvent(eventName, properties);
            }
        } catch (Exception unused) {
        }
    }

    public void sendEvent(String eventName, JSONObject properties) {
        if (!AnalyseManager.getInstance().isEnabled()) {
            return;
        }
        EventReporter.SingletonHolder.INSTANCE.saveEventAsync(eventName, properties);
    }
}
