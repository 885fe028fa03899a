/*
 * Flattens a header map whose values are lists into one string per key, and forwards value
 * wrapping to ValueWrapper.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.ValueWrapper

import android.text.TextUtils

import java.util.TreeMap

@PublishedApi
internal class ConvertUtils private constructor() {
    companion object {
        @JvmStatic
        fun convertHeaderToMap(headers: Map<String?, List<String?>?>): Map<String?, String?> {
            // Case-insensitive ordering makes lookups ignore case. Keys that differ only in case
            // collapse into one entry, and the one iterated last wins.
            val result: MutableMap<String?, String?> =
                TreeMap(java.lang.String.CASE_INSENSITIVE_ORDER)
            for ((key, valueList) in headers.entries) {
                //keys may be NULL
                if (TextUtils.isEmpty(key) || valueList == null) {
                    continue
                }
                val values = valueList.toList()
                val size = values.size
                val builder = StringBuilder()
                if (size == 1) {
                    builder.append(values[0])
                } else {
                    // Values are joined with "#". ["a", null, "b"] becomes "a#null#b", because
                    // StringBuilder appends null as the text null, and an empty list gives "".
                    for (i in 0 until size) {
                        builder.append(values[i])
                        if (i != size - 1) {
                            builder.append("#")
                        }
                    }
                }
                result[key] = builder.toString()
            }
            return result
        }

        @JvmStatic
        fun wrap(origin: Any?): Any? {
            return ValueWrapper.wrap(origin)
        }
    }
}
