/*
 * Thin wrappers over android.util.Log that write under the tag "EM" at debug, info, warning and
 * error level. Each call reads the flag again, so a change to it takes effect on the next message.
 */
package ai.solsavia.common.log

import ai.solsavia.code.DebugFlags

import android.util.Log

/**
 * These are gated by DebugFlags.Flags.isLogEnabled() rather than buildDebug(), so they follow a
 * different switch than the DevLog helpers.
 */
internal fun sLogD(message: String) {
    if (DebugFlags.Flags.isLogEnabled()) {
        Log.d("EM", message)
    }
}

internal fun sLogE(message: String) {
    if (DebugFlags.Flags.isLogEnabled()) {
        Log.e("EM", message)
    }
}

internal fun sLogI(message: String) {
    if (DebugFlags.Flags.isLogEnabled()) {
        Log.i("EM", message)
    }
}

internal fun sLogW(message: String) {
    if (DebugFlags.Flags.isLogEnabled()) {
        Log.w("EM", message)
    }
}

/**
 * The throwable is passed to Log.e, which prints its stack trace after the message.
 */
internal fun sLogE(message: String, throwable: Throwable) {
    if (DebugFlags.Flags.isLogEnabled()) {
        Log.e("EM", message, throwable)
    }
}

/**
 * Log.getStackTraceString turns the whole trace, causes included, into one string that is logged
 * as a single error entry.
 */
internal fun sLogE(throwable: Throwable) {
    if (DebugFlags.Flags.isLogEnabled()) {
        Log.e("EM", Log.getStackTraceString(throwable))
    }
}
