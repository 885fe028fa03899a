/*
 * Reads and writes single typed values in the SharedPreferences returned by PreferencesHolder, as
 * static calls that Java reaches through @JvmStatic. Getters fall back to the caller's default for
 * absent keys. Each setter opens its own editor and saves one key with apply(), which updates
 * memory at once and writes to disk in the background.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.PreferencesHolder

class SPUtils private constructor() {
    companion object {
        @JvmStatic
        fun getBoolean(key: String, defaultValue: Boolean): Boolean {
            return PreferencesHolder.getPreferences().getBoolean(key, defaultValue)
        }

        @JvmStatic
        fun getInt(key: String, defaultValue: Int): Int {
            return PreferencesHolder.getPreferences().getInt(key, defaultValue)
        }

        @JvmStatic
        fun getLong(key: String, defaultValue: Long): Long {
            return PreferencesHolder.getPreferences().getLong(key, defaultValue)
        }

        @JvmStatic
        fun getString(key: String, defaultValue: String): String {
            // The platform getString has a nullable return, so the elvis falls back to
            // defaultValue and keeps this function's non-null String type.
            return PreferencesHolder.getPreferences().getString(key, defaultValue) ?: defaultValue
        }

        @JvmStatic
        fun putBoolean(key: String, value: Boolean) {
            PreferencesHolder.getPreferences().edit().putBoolean(key, value).apply()
        }

        @JvmStatic
        fun putInt(key: String, value: Int) {
            PreferencesHolder.getPreferences().edit().putInt(key, value).apply()
        }

        @JvmStatic
        fun putLong(key: String, value: Long) {
            PreferencesHolder.getPreferences().edit().putLong(key, value).apply()
        }

        @JvmStatic
        fun putString(key: String, value: String) {
            PreferencesHolder.getPreferences().edit().putString(key, value).apply()
        }
    }
}
