/*
 * Converts one level deep between Bundle, JSONObject and Map, so nested JSONObject or JSONArray
 * values are passed along as they are, not unpacked. Every converter except string2Map returns
 * null for a null input. string2Map parses text instead and throws JSONException when the text is
 * not a JSON object.
 */
package ai.solsavia.common.utils

import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

class Utils {
    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun bundle2Json(bundle: Bundle?): JSONObject? {
            if (bundle == null) {
                return null
            }

            return JSONObject().apply {
                for (key in bundle.keySet()) {
                    // A key whose Bundle value is null ends up absent, because JSONObject.put with
                    // a null value removes the name. A non-finite Double makes put throw
                    // JSONException.
                    put(key, bundle[key])
                }
            }
        }

        @JvmStatic
        fun json2Bundle(json: JSONObject?): Bundle? {
            if (json == null) {
                return null
            }

            val keys = json.keys()
            return Bundle().apply {
                while (keys.hasNext()) {
                    val key = keys.next()
                    // opt returns null only for an absent key. An explicit JSON null arrives as
                    // JSONObject.NULL, falls to the else branch and is stored as the string
                    // "null".
                    val value = json.opt(key) ?: continue
                    when (value) {
                        is Byte -> {
                            putByte(key, value)
                        }
                        is String -> {
                            putString(key, value)
                        }
                        is Char -> {
                            putChar(key, value)
                        }
                        is Short -> {
                            putShort(key, value)
                        }
                        is Int -> {
                            putInt(key, value)
                        }
                        is Long -> {
                            putLong(key, value)
                        }
                        is Float -> {
                            putFloat(key, value)
                        }
                        is Double -> {
                            putDouble(key, value)
                        }
                        is CharSequence -> {
                            // String is matched earlier, so this branch only receives other
                            // CharSequence types.
                            putCharSequence(key, value)
                        }
                        is ByteArray -> {
                            putByteArray(key, value)
                        }
                        else -> {
                            // Any other value, such as a Boolean, JSONObject or JSONArray, is
                            // saved as its toString text, so true comes back from the Bundle as
                            // the string "true".
                            putString(key, value.toString())
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun json2Map(json: JSONObject?): Map<String, Any?>? {
            if (json == null) {
                return null
            }

            val map = HashMap<String, Any?>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Values are kept exactly as opt returns them, so a JSON null stays
                // JSONObject.NULL rather than Kotlin null.
                val value = json.opt(key)
                map[key] = value
            }
            return map
        }

        @JvmStatic
        fun string2Map(string: String): Map<String, Any?> {
            val json = JSONObject(string)
            val map = HashMap<String, Any?>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.opt(key)
                map[key] = value
            }
            return map
        }
    }
}
