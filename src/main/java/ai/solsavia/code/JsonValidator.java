package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

import android.text.TextUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filters a JSON property map in place. Names are not checked against VARIABLE_EXPRESSION here;
 * only empty names, the prefix rule and value types are enforced.
 */
public class JsonValidator {

    private static final String TAG = "m0";

    // 属性名格式：首字符为字母，后续最多 63 个字母、数字或下划线
    private static final Pattern VARIABLE_EXPRESSION =
            Pattern.compile("^[a-zA-Z][a-zA-Z\\d_]{0,63}$", Pattern.CASE_INSENSITIVE);

    /**
     * Removes properties with an empty name, a forbidden prefix or an unsupported value type.
     *
     * @param baseJsonObject original JSONObject, filtered in place
     * @param prefix         property name's prefix filtered
     * @param allowedKeys    whiteList (can be null)
     * @return always true
     */
    public static boolean filterProperties(JSONObject baseJsonObject, String prefix, Set<String> allowedKeys) {
        if (baseJsonObject == null || baseJsonObject.length() == 0) {
            return true;
        }

        JSONObject jsonObject;
        try {
            // Iterates a copy so removing keys from baseJsonObject does not disturb the loop. Date
            // values are stored in the copy as epoch milliseconds.
            jsonObject = new JSONObject(baseJsonObject.toString());
            Iterator<String> keys = baseJsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = baseJsonObject.get(key);
                if (value instanceof Date) {
                    jsonObject.put(key, ((Date) value).getTime());
                }
            }

        } catch (JSONException e) {
            // If copying fails, iteration falls back to the original object itself.
            jsonObject = baseJsonObject;
        }

        Iterator<String> jsonObjectIterator = jsonObject.keys();
        while (jsonObjectIterator.hasNext()) {
            String key = jsonObjectIterator.next();

            if (TextUtils.isEmpty(key)) {
                DevLogKt.logW(TAG + " Empty property name is not allowed.");
                baseJsonObject.remove(key);
            }

            // A key starting with prefix survives only when allowedKeys is non-null and contains it;
            // a null allowedKeys removes every prefixed key.
            if (key.startsWith(prefix) && (allowedKeys == null || !allowedKeys.contains(key))) {
                DevLogKt.logW(TAG + " Check property failed: property name starts with '" + prefix + "' is not allowed: " + key);
                // 过滤非法key
                baseJsonObject.remove(key);
            }

            try {
                // After a removal above, get throws JSONException for the missing key, which lands
                // in the catch below and only logs.
                Object value = baseJsonObject.get(key);
                if ((value instanceof String)
                        || (value instanceof Number)
                        || (value instanceof Boolean)
                        || (value instanceof Date)
                        || (value instanceof JSONArray)
                        || (value instanceof JSONObject)) {
                    continue;
                }

                DevLogKt.logW(TAG + " Property value must be type String, Number, Boolean, Date, JSONObject or JSONArray");
                baseJsonObject.remove(key);
            } catch (JSONException e) {
                DevLogKt.logW(TAG + " Unexpected parameters." + e);
            }
        }
        // Callers cannot detect removals from the return value; the result is true in every path.
        return true;
    }
}
