/*
 * Decides whether logging and debug behaviour are on, from a build flag, a manual override, and a
 * system property that is read once by reflection.
 */
package ai.solsavia.code

internal object DebugFlags {
    var buildDebug = false

    var forceEnabled: Boolean = false

    /**
     * The property is read through the hidden SystemProperties.get with an empty default, so only
     * the exact value "true" enables logging.
     */
    var logEnabled =
        "true" == Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java, String::class.java)
            .invoke(null, "debug.log.enable", "") as String

    object Flags {

        fun isLogEnabled(): Boolean {
            return logEnabled || forceEnabled
        }

        fun isDebuggable(): Boolean {
            return buildDebug || isLogEnabled()
        }
    }
}
