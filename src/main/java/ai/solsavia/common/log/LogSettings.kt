package ai.solsavia.common.log

import ai.solsavia.code.DebugFlags

/**
 * Writes the switches of DebugFlags; reads go through DebugFlags.Flags.
 */
fun setDebugEnabled(z: Boolean) {
    DebugFlags.forceEnabled = z
}

fun setSuDebug(z: Boolean) {
    DebugFlags.buildDebug = z
}

fun isDebugEnabled(): Boolean {
    return DebugFlags.Flags.isLogEnabled()
}

fun isDevDebugEnabled(): Boolean {
    return DebugFlags.Flags.isDebuggable()
}
