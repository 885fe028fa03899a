/*
 * Conversion helpers for the Unity bridge: a bitmask test for auto-track types, parsers from JSON
 * text or JSONObject to Java maps, and routines that rewrite event JSON in place or turn a map
 * into JSON text. The string parsers catch every failure and return an empty immutable map.
 * json2Map and map2String instead return null for null or empty input.
 */
package ai.solsavia.sdk.unity;

import ai.solsavia.analyse.EmAnalytics;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static boolean isAutoTrackEvent(int events, EmAnalytics.AutoTrackEventType type) {
        // A type with no positive value or a non-positive mask never matches.
        if (type == null || type.value() <= 0) {
            return false;
        } else if (events <= 0) {
            return false;
        } else {
            int eventValue = type.value();
            // All bits of the type must be set: with a type value of 4, a mask of 6 matches (6 & 4
            // = 4) but a mask of 2 does not (2 & 4 = 0).
            return (events & eventValue) == eventValue;
        }
    }

    public static Map<String, List<Object>> str2MapList(String value) {
        try {
            JSONObject json = new JSONObject(value);
            if (json.length() == 0) {
                return Collections.emptyMap();
            }
            Map<String, List<Object>> map = new HashMap<>();
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONArray jsonArray = json.optJSONArray(key);
                // Keys whose value is not an array, and empty keys, are skipped.
                if (!TextUtils.isEmpty(key) && jsonArray != null) {
                    int length = jsonArray.length();
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        Object v = jsonArray.opt(i);
                        if (v != null) {
                            list.add(v);
                        }
                    }
                    // An array that yields no elements adds no entry, so the map holds only
                    // non-empty lists.
                    if (!list.isEmpty()) {
                        map.put(key, list);
                    }
                }
            }
            if (!map.isEmpty()) {
                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Collections.emptyMap();
    }

    public static Map<String, Number> str2MapNum(String value) {
        try {
            JSONObject json = new JSONObject(value);
            if (json.length() == 0) {
                return Collections.emptyMap();
            }
            Map<String, Number> map = new HashMap<>();
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object v = json.opt(key);
                // Only values already stored as numbers are kept:
                // {"coins":5,"name":"x","gems":"3"} becomes {coins=5}.
                if (!TextUtils.isEmpty(key) && v instanceof Number) {
                    map.put(key, (Number) v);
                }
            }
            if (!map.isEmpty()) {
                return map;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Collections.emptyMap();
    }

    public static Map<String, Object> json2Map(JSONObject json) {
        if (json == null || json.length() == 0) {
            // Returns null here, not an empty map, so callers forward null for missing or empty
            // data.
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Values are copied as org.json stores them, so nested objects and arrays stay
            // JSONObject and JSONArray.
            map.put(key, json.opt(key));
        }
        return map;
    }

    public static void putKeys(JSONObject oldJson, JSONObject newJson) throws JSONException {
        Iterator<String> iterator = newJson.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Existing keys are overwritten and new ones added; oldJson is changed in place.
            oldJson.put(key, newJson.opt(key));
        }
    }

    public static void removeKeys(JSONObject json) {
        if (json == null) {
            return;
        }
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!TextUtils.isEmpty(key)) {
                // Only keys starting with "#" are kept, and empty keys are also left in place.
                if (!key.startsWith("#")) {
                    iterator.remove();
                }
            }
        }
    }

    public static String map2String(Map map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        // Produces null for a null or empty map.
        return new JSONObject(map).toString();
    }
}
