/*
 * A JSONObject wrapper that forwards every read to a delegate and allows writes only for keys that
 * pass isValidKey. Empty names and names starting with # are rejected with a warning log, and the
 * write is skipped. The call still returns this, so chaining keeps working. The inherited map,
 * left empty by the implicit super(), is never touched by the overridden methods, so getters,
 * keys, length and toString all reflect the delegate's contents.
 */
package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilteredJSONObject extends JSONObject {

    /**
     * The simple class name, used as the prefix of the warning messages.
     */
    public static final String TAG = FilteredJSONObject.class.getSimpleName();

    /**
     * Writes go straight into the object passed in, so any other holder of that object sees them.
     */
    public final JSONObject delegate;

    public FilteredJSONObject(JSONObject src) {
        delegate = src;
    }

    /**
     * Example: "level" returns true. "#duration" logs the # message and returns false. Both null
     * and "" log the empty-name message and return false.
     */
    public final boolean isValidKey(String name) {
        String message;
        if (TextUtils.isEmpty(name)) {
            message = TAG + " Check property failed, empty property name";
        } else if (name.startsWith("#")) {
            message = TAG + " Check property failed: property name starts with '#' is not allowed: " + name;
        } else {
            return true;
        }
        DevLogKt.logW(message);
        return false;
    }

    @Override
    public JSONObject accumulate(String name, Object value) throws JSONException {
        // accumulate follows the same filter, so a rejected name neither creates nor extends an
        // array.
        if (isValidKey(name)) {
            delegate.accumulate(name, value);
        }
        return this;
    }

    @Override
    public Object get(String name) throws JSONException {
        // Reads are not filtered, so a # key already present in the source object can still be
        // read.
        return delegate.get(name);
    }

    @Override
    public boolean getBoolean(String name) throws JSONException {
        return delegate.getBoolean(name);
    }

    @Override
    public double getDouble(String name) throws JSONException {
        return delegate.getDouble(name);
    }

    @Override
    public int getInt(String name) throws JSONException {
        return delegate.getInt(name);
    }

    @Override
    public JSONArray getJSONArray(String name) throws JSONException {
        return delegate.getJSONArray(name);
    }

    @Override
    public JSONObject getJSONObject(String name) throws JSONException {
        return delegate.getJSONObject(name);
    }

    @Override
    public long getLong(String name) throws JSONException {
        return delegate.getLong(name);
    }

    @Override
    public String getString(String name) throws JSONException {
        return delegate.getString(name);
    }

    @Override
    public boolean has(String name) {
        return delegate.has(name);
    }

    @Override
    public boolean isNull(String name) {
        return delegate.isNull(name);
    }

    @Override
    public Iterator<String> keys() {
        // keys, length and names all come from the delegate, so iteration matches what the getters
        // return.
        return delegate.keys();
    }

    @Override
    public int length() {
        return delegate.length();
    }

    @Override
    public JSONArray names() {
        return delegate.names();
    }

    @Override
    public Object opt(String name) {
        return delegate.opt(name);
    }

    @Override
    public boolean optBoolean(String name) {
        return delegate.optBoolean(name);
    }

    @Override
    public boolean optBoolean(String name, boolean fallback) {
        return delegate.optBoolean(name, fallback);
    }

    @Override
    public double optDouble(String name) {
        return delegate.optDouble(name);
    }

    @Override
    public double optDouble(String name, double fallback) {
        return delegate.optDouble(name, fallback);
    }

    @Override
    public int optInt(String name) {
        return delegate.optInt(name);
    }

    @Override
    public int optInt(String name, int fallback) {
        return delegate.optInt(name, fallback);
    }

    @Override
    public JSONArray optJSONArray(String name) {
        return delegate.optJSONArray(name);
    }

    @Override
    public JSONObject optJSONObject(String name) {
        return delegate.optJSONObject(name);
    }

    @Override
    public long optLong(String name) {
        return delegate.optLong(name);
    }

    @Override
    public long optLong(String name, long fallback) {
        return delegate.optLong(name, fallback);
    }

    @Override
    public String optString(String name) {
        return delegate.optString(name);
    }

    @Override
    public String optString(String name, String fallback) {
        return delegate.optString(name, fallback);
    }

    @Override
    public JSONObject put(String name, double value) throws JSONException {
        // Every put overload repeats this guard. A rejected key returns this without throwing, so
        // the return value does not show that the value was dropped.
        if (isValidKey(name)) {
            delegate.put(name, value);
        }
        return this;
    }

    @Override
    public JSONObject put(String name, int value) throws JSONException {
        if (isValidKey(name)) {
            delegate.put(name, value);
        }
        return this;
    }

    @Override
    public JSONObject put(String name, long value) throws JSONException {
        if (isValidKey(name)) {
            delegate.put(name, value);
        }
        return this;
    }

    @Override
    public JSONObject put(String name, Object value) throws JSONException {
        if (isValidKey(name)) {
            delegate.put(name, value);
        }
        return this;
    }

    @Override
    public JSONObject put(String name, boolean value) throws JSONException {
        if (isValidKey(name)) {
            delegate.put(name, value);
        }
        return this;
    }

    @Override
    public JSONObject putOpt(String name, Object value) throws JSONException {
        if (isValidKey(name)) {
            // Delegating to putOpt rather than put keeps JSONObject's putOpt behaviour for null
            // names and values.
            delegate.putOpt(name, value);
        }
        return this;
    }

    @Override
    public Object remove(String name) {
        // Removal is filtered too: removing a # key returns null and leaves the key in the
        // delegate, even when it is present.
        if (isValidKey(name)) {
            return delegate.remove(name);
        }
        return null;
    }

    @Override
    public JSONArray toJSONArray(JSONArray names) throws JSONException {
        // Both conversion and the toString overloads below read the delegate, since this object's
        // own map stays empty.
        return delegate.toJSONArray(names);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public String toString(int indentSpaces) throws JSONException {
        return delegate.toString(indentSpaces);
    }
}
