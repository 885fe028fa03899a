/*
 * Copies JSON values between objects while turning java.util.Date values into epoch milliseconds.
 * It works either shallowly into an existing object or as deep converted copies of nested arrays
 * and objects. convertArray and convertObject call each other to walk the nesting, and
 * copyConverted uses them for nested values while writing into a target object.
 */
package ai.solsavia.code;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonMerger {

    /**
     * Rewrites the object in place: true becomes 1, false 0, a Date its getTime() value, and other
     * values are put back unchanged. Nested objects are not visited. An error is logged and stops
     * the loop, leaving later keys unconverted.
     */
    public static void normalizeTypes(JSONObject json) {
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.opt(key);
                if (value instanceof Boolean) {
                    json.put(key, ((boolean) value) ? 1 : 0);
                } else if (value instanceof Date) {
                    json.put(key, ((Date) value).getTime());
                } else {
                    json.put(key, value);
                }
            }
        } catch (Exception e) {
            ErrorLogger.appendAndLog(e, new StringBuilder().append("h0").append(" convertDataToLong error: "));
        }
    }

    /**
     * Shallow copy of every top-level key into target, overwriting keys already there; only a
     * top-level Date is converted. A null source is a no-op, and an error stops the copy after the
     * keys already written.
     */
    public static void mergeInto(JSONObject source, JSONObject target) {
        if (source == null) {
            return;
        }
        try {
            Iterator<String> keyIterator = source.keys();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                Object value = source.get(key);
                if (value instanceof Date) {
                    target.put(key, ((Date) value).getTime());
                } else {
                    target.put(key, value);
                }
            }
        } catch (Exception e) {
            ErrorLogger.appendAndLog(e, new StringBuilder().append("h0").append(" mergeJSONObject error: "));
        }
    }

    /**
     * Builds a new array in which null entries are skipped, so the result can be shorter than the
     * input: [date, null, [date]] becomes [millis, [millis]]. Nested containers are rebuilt
     * recursively.
     */
    public static JSONArray convertArray(JSONArray array, TimeZone timezone) {
        JSONArray result = new JSONArray();

        for (int i = 0; i < array.length(); i++) {
            Object object = array.opt(i);
            if (object == null) {
                continue;
            }
            if (object instanceof Date) {
                result.put(((Date) object).getTime());
            } else {
                if (object instanceof JSONArray) {
                    object = convertArray((JSONArray) object, timezone);
                } else if (object instanceof JSONObject) {
                    object = convertObject((JSONObject) object, timezone);
                }
                result.put(object);
            }
        }

        return result;
    }

    /**
     * Builds a new object with the same keys; a key whose read throws JSONException is printed and
     * left out, and the remaining keys continue.
     */
    public static JSONObject convertObject(JSONObject dictionary, TimeZone timezone) {
        JSONObject result = new JSONObject();

        Iterator<String> keys = dictionary.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = dictionary.get(key);
                if (value instanceof Date) {
                    result.put(key, ((Date) value).getTime());
                } else {
                    if (value instanceof JSONArray) {
                        value = convertArray((JSONArray) value, timezone);
                    } else if (value instanceof JSONObject) {
                        value = convertObject((JSONObject) value, timezone);
                    }
                    result.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Unlike mergeInto, nested arrays and objects are deep-converted before being written, and a
     * JSONException propagates to the caller instead of being logged. Existing keys in the target
     * are overwritten.
     */
    public static void copyConverted(JSONObject from, JSONObject to, TimeZone timeZone) throws JSONException {
        Iterator<String> propIter = from.keys();
        while (propIter.hasNext()) {
            String prop = propIter.next();
            Object value = from.get(prop);
            if (value instanceof Date) {
                to.put(prop, ((Date) value).getTime());
            } else {
                if (value instanceof JSONArray) {
                    value = convertArray((JSONArray) value, null);
                } else if (value instanceof JSONObject) {
                    value = convertObject((JSONObject) value, null);
                }
                to.put(prop, value);
            }
        }
    }

}
