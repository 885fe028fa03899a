package ai.solsavia.code;

import org.json.JSONObject;

/**
 * Turns a value into one a JSONObject can hold: null becomes JSONObject.NULL, collections, arrays
 * and maps become JSON, and a value of another type gives null.
 */
public class ValueWrapper {
    public static Object wrap(Object value) {
        // Never throws; a value it cannot convert gives null rather than an exception.
        return JSONObject.wrap(value);
    }
}
