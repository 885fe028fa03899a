package ai.solsavia.common.log;

import ai.solsavia.code.DebugFlags;

public final class LogSettingsKt {
    /**
     * Writes the shared flag directly; reads go through the companion instead.
     */
    public static final void setDebugEnabled(boolean z) {
        DebugFlags.debugEnabled = z;
    }

    public static final void setSuDebug(boolean z) {
        DebugFlags.suDebug = z;
    }

    public static final boolean isDebugEnabled() {
        return DebugFlags.Companion.isDebugEnabled();
    }

    public static final boolean isDevDebugEnabled() {
        return DebugFlags.Companion.isDevDebugEnabled();
    }
}
