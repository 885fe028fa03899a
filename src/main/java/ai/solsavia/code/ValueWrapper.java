package ai.solsavia.code;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns any value into one a JSONObject can hold, like JSONObject.wrap, except that objects of
 * unknown types become their toString() instead of being dropped.
 */
public class ValueWrapper {

    /**
     * null → JSONObject.NULL; JSON values as they are; collections and arrays → JSONArray and maps
     * → JSONObject (keys as text), their elements wrapped in turn; booleans, characters, strings
     * and finite numbers of the primitive wrapper types as they are; anything else → toString().
     * Returns null only if building the value fails.
     */
    public static Object wrap(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || JSONObject.NULL.equals(value)) {
            return value;
        }
        try {
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    array.put(wrap(item));
                }
                return array;
            }
            if (value.getClass().isArray()) {
                JSONArray array = new JSONArray();
                int length = Array.getLength(value);
                for (int i = 0; i < length; i++) {
                    array.put(wrap(Array.get(value, i)));
                }
                return array;
            }
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
                }
                return object;
            }
            if (value instanceof String || value instanceof Boolean || value instanceof Character) {
                return value;
            }
            if (value instanceof Double || value instanceof Float) {
                double number = ((Number) value).doubleValue();
                // JSON has no NaN or infinity; JSONObject.put would refuse them.
                return Double.isNaN(number) || Double.isInfinite(number) ? value.toString() : value;
            }
            if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
                return value;
            }
            return value.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
