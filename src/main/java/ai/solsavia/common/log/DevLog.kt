package ai.solsavia.common.log

import ai.solsavia.code.DebugFlags

import android.util.Log

/**
 * These helpers write only when DebugFlags.Flags.isDebuggable() is true and otherwise do nothing.
 * They use the tag "EM: ", unlike the "EM" tag of the sLog helpers.
 */
@PublishedApi
internal fun logD(message: String) {
    if (DebugFlags.Flags.isDebuggable()){
        Log.d("EM: ", message)
    }
}

@PublishedApi
internal fun logE(message: String) {
    if (DebugFlags.Flags.isDebuggable()) {
        Log.e("EM: ", message)
    }
}

@PublishedApi
internal fun logI(message: String) {
    if (DebugFlags.Flags.isDebuggable()) {
        Log.i("EM: ", message)
    }
}

@PublishedApi
internal fun logW(message: String) {
    if (DebugFlags.Flags.isDebuggable()){
        Log.w("EM: ", message)
    }
}

@PublishedApi
internal fun logE(message: String, throwable: Throwable) {
    if (DebugFlags.Flags.isDebuggable()){
        Log.e("EM: ", message, throwable)
    }
}

@PublishedApi
internal fun logW(message: String, throwable: Throwable) {
    if (DebugFlags.Flags.isDebuggable()){
        Log.w("EM: ", message, throwable)
    }
}

/**
 * The stack trace text becomes the message itself, so no throwable argument is passed to Log.
 */
@PublishedApi
internal fun logE(throwable: Throwable) {
    if (DebugFlags.Flags.isDebuggable()) {
        Log.e("EM: ", Log.getStackTraceString(throwable))
    }
}
