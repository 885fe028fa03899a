package ai.solsavia.common.log

import ai.solsavia.code.DebugFlags

/**
 * Writes the switches of DebugFlags; reads go through DebugFlags.Flags.
 */
fun setDebugEnabled(enabled: Boolean) {
    DebugFlags.forceEnabled = enabled
}

/**
 * Sets only buildDebug; forceEnabled, which setDebugEnabled writes, is left as it is.
 */
fun setSuDebug(enabled: Boolean) {
    DebugFlags.buildDebug = enabled
}

fun isDebugEnabled(): Boolean {
    return DebugFlags.Flags.isLogEnabled()
}

fun isDevDebugEnabled(): Boolean {
    return DebugFlags.Flags.isDebuggable()
}
